/*
 * Checks that MainCanvas.saveRecords puts score into the five-entry table, which is kept best
 * first, and writes it with the session id and key. It also checks that a new MainCanvas reads all
 * of these back, and how a damaged saved string is read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest
{
    @Test
    public void savedRecordsAreReadBackOnTheNextStart() throws Exception {
        final MainCanvas menu = Game.menu();
        menu.scores = new int[] { 500, 300, 0, 0, 0 };
        menu.score = 400;
        GameScreen.sessionId = "s1";
        GameScreen.sessionKey = "k1";
        MainCanvas.saveRecords();
        // 400 goes between 500 and 300, and the last 0 drops off.
        assertArrayEquals(new int[] { 500, 400, 300, 0, 0 }, menu.scores);

        // Clearing both values first shows the restart restored them from storage.
        GameScreen.sessionId = "";
        GameScreen.sessionKey = "";
        final MainCanvas restarted = new MainCanvas();
        assertArrayEquals(menu.scores, restarted.scores);
        assertArrayEquals(menu.names, restarted.names);
        assertEquals("s1", GameScreen.sessionId);
        assertEquals("k1", GameScreen.sessionKey);
    }

    @Test
    public void aScoreNoHigherThanAllFiveChangesNothing() throws Exception {
        final MainCanvas menu = Game.menu();
        menu.scores = new int[] { 50, 40, 30, 20, 10 };
        menu.score = 10;
        MainCanvas.saveRecords();
        // A score equal to the lowest entry, 10, is not inserted.
        assertArrayEquals(new int[] { 50, 40, 30, 20, 10 }, menu.scores);
    }

    @Test
    public void aDamagedScoreKeepsEarlierEntriesAndTheDefaultsFromThere() throws Exception {
        Game.menu();
        // Bob's score x does not parse, so the expected result keeps Ann, 100 and Bob's name, and
        // from there gives scores of 0 and default names C, D and E.
        Storage.data = "Ann@100/Bob*x~Cy^50(Dee)40!Eve#30%id&key$";
        Storage.save();
        final MainCanvas restarted = new MainCanvas();
        assertArrayEquals(new String[] { "Ann", "Bob", "C", "D", "E" }, restarted.names);
        assertArrayEquals(new int[] { 100, 0, 0, 0, 0 }, restarted.scores);
    }
}
