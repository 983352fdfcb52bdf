/*
 * Tests the online features against a local high-score server that is started once for the class
 * and reached through this JVM's HTTP proxy setting. It covers fetching and parsing the online
 * table, fetching again on a later visit, the rule for the entry count, a server that never
 * answers, and the entry form sending a score. Tests that read back their own entries give
 * GameScreen.gameName a name of their own, so entries kept on the server by other tests don't mix
 * in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest
{
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Game.server waits for the server's first output line before returning, then points the
        // proxy properties at it.
        server = Game.server();
    }

    @AfterClass
    public static void stopServer() {
        // Ends the server process started for this class.
        server.destroy();
    }

    private static HighScoreScreen openOnlineTable(final MainCanvas menu) throws Exception {
        // Item 4 is Controls, where right soft opens the online high scores.
        menu.menuIndex = 4;
        Game.press(menu, Game.FIRE);
        Game.press(menu, KeyCodes.SOFT_RIGHT);
        final HighScoreScreen table = GMIDlet.highScores;
        Game.waitFor(() -> GMIDlet.display.getCurrent() == table);
        ((Thread)Game.get(table, "worker")).join();
        return table;
    }

    private static String[] entries(final HighScoreScreen table) throws Exception {
        final String[] entries = Game.get(table, "entries");
        // The entries array can be longer than entryCount; copyOf keeps only the filled slots.
        return java.util.Arrays.copyOf(entries, (Integer)Game.get(table, "entryCount"));
    }

    @Test
    public void onlineTableShowsTheBestScoresAndALaterVisitFetchesAgain() throws Exception {
        final MainCanvas menu = Game.menu();
        GameScreen.gameName = "table";
        // The name is sent already encoded (%20 for a space, %2C for a comma); the table lists
        // entries as name-score, highest score first.
        Game.fetch("submitscore.asp?game=" + GameScreen.gameName + "&name=Bob%20X&score=700");
        Game.fetch("submitscore.asp?game=" + GameScreen.gameName + "&name=Ann%2CUK&score=500");
        HighScoreScreen table = openOnlineTable(menu);
        assertArrayEquals(new String[] { "Bob X-700", "Ann,UK-500" }, entries(table));
        // A first entry without a comma followed by one with a comma still draws.
        Game.paint(table);

        // Leaving the table clears GMIDlet.highScores, so the next visit builds a new screen that
        // fetches again.
        Game.press(table, KeyCodes.SOFT_LEFT);
        assertNull(GMIDlet.highScores);
        assertEquals(1004, menu.state);
        Game.fetch("submitscore.asp?game=" + GameScreen.gameName + "&name=Cy&score=900");
        table = openOnlineTable(menu);
        // The 900 sent since the last visit now heads the table, which shows the data was fetched
        // again.
        assertEquals("Cy-900", entries(table)[0]);
        // The pound key also leaves the table.
        Game.press(table, Canvas.KEY_POUND);
        Game.waitFor(() -> GMIDlet.display.getCurrent() == menu);
    }

    @Test
    public void theCountIsTheSmallerOfTheDeclaredAndTheEntriesPresent() throws Exception {
        final HighScoreScreen table = openOnlineTable(Game.menu());
        final java.lang.reflect.Method parse = HighScoreScreen.class.getDeclaredMethod("parseEntries");
        parse.setAccessible(true);
        Game.serially(() -> {
            // Entries are separated by "~~" and the text ends with "{" and a declared count; a
            // count of 5 with two entries present gives two.
            Game.set(table, "response", "a-1~~b-2~~{5");
            return parse.invoke(table);
        });
        assertArrayEquals(new String[] { "a-1", "b-2" }, entries(table));
        Game.serially(() -> {
            // A count of 2 with three entries present also gives two.
            Game.set(table, "response", "a-1~~b-2~~c-3~~{2");
            return parse.invoke(table);
        });
        assertEquals(2, entries(table).length);
        Game.press(table, KeyCodes.SOFT_RIGHT);
    }

    @Test
    public void anUnreachableServerReturnsToTheMainMenu() throws Exception {
        final MainCanvas menu = Game.menu();
        // Cleared so the wait below can only be met by the table this press creates.
        GMIDlet.highScores = null;
        final String port = System.getProperty("http.proxyPort");
        // The server never answers and is gone once the table shows, as a far one fails late: a
        // refusal at once can end the fetch before the key has shown the table, which then stays.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            menu.menuIndex = 4;
            Game.press(menu, Game.FIRE, KeyCodes.SOFT_RIGHT);
            Game.waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.highScores);
            // Closing the socket makes the pending request fail after the table has shown, which
            // sends the player back to the menu.
            silent.close();
            Game.waitFor(() -> menu.state == 1004 && GMIDlet.display.getCurrent() == menu);
            assertNull("the next visit fetches again", GMIDlet.highScores);
        }
        finally {
            // Restores the proxy port, so later tests reach the server again.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void theEntryFormSendsTheNamedScoreAndAnEmptyNameSendsNothing() throws Exception {
        final MainCanvas menu = Game.menu();
        GameScreen.gameName = "entry";
        final EntryScreen form = GMIDlet.entryScreen;
        final TextField name = (TextField)form.get(0);
        final Command send = Game.get(form, "sendCommand");
        // Results without a race: no frame may paint them, as they unload the race's images.
        Game.serially(() -> {
            // Done on the event thread so no frame runs between setting the state and the key.
            menu.score = 1234;
            menu.state = 1014;
            menu.keyPressed(KeyCodes.SOFT_LEFT);
            return null;
        });
        assertEquals(1015, menu.state);
        // From state 1015, left soft opens the entry form; the 1234 must by then be in
        // Storage.score.
        Game.press(menu, KeyCodes.SOFT_LEFT);
        Game.waitFor(() -> GMIDlet.display.getCurrent() == form);
        assertEquals(1234, Storage.score);

        name.setString("");
        // Calling commandAction directly, as the command would, with an empty name.
        form.commandAction(send, form);
        Thread.sleep(500);
        // After half a second the server still holds no entries for this game name, so nothing was
        // sent.
        assertEquals("{0", Game.fetch("globalhighscore1.asp?game=" + GameScreen.gameName + "&series=N240_320"));
        name.setString("Dee, Two");
        form.commandAction(send, form);
        // The state changes at once, while the request runs on its own thread.
        assertEquals(1004, menu.state);
        Game.waitFor(() -> GMIDlet.display.getCurrent() == menu);
        // Polls the server until the sent entry appears, decoded back to "Dee, Two".
        Game.waitHere(() -> Game.fetch("globalhighscore1.asp?game=" + GameScreen.gameName + "&series=N240_320").equals("Dee, Two-1234~~{1"));

        menu.state = 1015;
        // Right soft in state 1015 declines sending.
        Game.press(menu, KeyCodes.SOFT_RIGHT);
        assertEquals("No returns to the menu", 1004, menu.state);
        GMIDlet.display.setCurrent(form);
        Game.waitFor(() -> GMIDlet.display.getCurrent() == form);
        // Back returns to the menu without sending anything.
        form.commandAction(Game.get(form, "backCommand"), form);
        Game.waitFor(() -> GMIDlet.display.getCurrent() == menu);
    }
}
