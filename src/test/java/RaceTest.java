/*
 * Plays races on RaceCanvas with simulated keys and reads or writes its fields by name through
 * Game. The tests check the countdown, throttle, steering, brake, contact with a rival, the road's
 * edge, pausing and the end of a race. The first test opens the race menu so the race stops
 * stepping on its own, then sets up a collision and paints one frame by hand. The second test
 * forces third place and worn tyres to end a race, then checks the score that is saved and shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest
{
    /**
     * The field is read by its name string, so renaming it in RaceCanvas breaks this only when the
     * test runs.
     */
    private static int speed(final RaceCanvas race) throws Exception {
        return (Integer)Game.get(race, "speed");
    }

    private static void waitForGreen(final RaceCanvas race) throws Exception {
        // The tests treat countdownState 6 as the green light, and they check no speed until it is
        // reached.
        Game.waitFor(() -> (Integer)Game.get(race, "countdownState") == 6);
    }

    @Test
    public void countdownThenThrottleBrakeSteerAndContact() throws Exception {
        final RaceCanvas race = Game.race(0);
        // Waiting for state 1 makes the throttle press land during the countdown rather than
        // before it.
        Game.waitFor(() -> (Integer)Game.get(race, "countdownState") == 1);
        Game.press(race, KeyCodes.UP_ARROW);
        Thread.sleep(300);
        assertEquals("no speed before the green light", 0, speed(race));
        waitForGreen(race);
        Game.waitFor(() -> speed(race) >= 12);
        final int position = (Integer)Game.get(race, "racePosition");
        // Only the range 1 to 9 is checked, not a fixed place.
        assertTrue(position >= 1 && position <= 9);

        Game.release(race, KeyCodes.UP_ARROW);
        Game.press(race, KeyCodes.NUM_4);
        // NUM_4 must drive playerX negative, below -200.
        Game.waitFor(() -> (Integer)Game.get(race, "playerX") < -200);
        Game.release(race, KeyCodes.NUM_4);
        Game.press(race, KeyCodes.DOWN_ARROW);
        Game.waitFor(() -> speed(race) == 0);
        Game.release(race, KeyCodes.DOWN_ARROW);

        // The race menu stops the race from being drawn, so the one frame below is the only one.
        Game.press(race, KeyCodes.SOFT_LEFT);
        Game.waitFor(() -> GMIDlet.display.getCurrent() == GMIDlet.menuCanvas);
        // A rival a little ahead in the player's lane costs speed and counts a hit.
        Game.set(race, "speed", 35);
        // These are the race's own arrays, so writing into them moves rival 0 in the race itself.
        final int[] distance = Game.get(race, "opponentDistance");
        final int[] x = Game.get(race, "opponentX");
        // The player's distance shifted right by 2 is the scale used for opponentDistance here.
        // For example, a distance of 4000 puts the rival at 1000 + 25 = 1025.
        distance[0] = ((Integer)Game.get(race, "distance") >> 2) + 25;
        x[0] = (Integer)Game.get(race, "playerX");
        Game.paint(race);
        // Speed falls from 35 to 31, so a single contact is expected to cost 4.
        assertEquals(31, speed(race));
        assertEquals(1, (int)(Integer)Game.get(race, "hitCount"));
        // Moving the rival 1000 further ahead keeps it from being hit again once the race resumes.
        distance[0] += 1000;
        // Past the road's edge the car is held at the edge and loses 2 speed a step.
        Game.set(race, "playerX", -100000);
        // A change in lastStepTime shows that at least one race step ran after FIRE closed the
        // menu.
        final int step = (Integer)Game.get(race, "lastStepTime");
        Game.press(GMIDlet.menuCanvas, Game.FIRE);
        Game.waitFor(() -> (Integer)Game.get(race, "lastStepTime") != step);
        // For example, with screenWidth 240 the edge is -1920, and playerX must end within 200 of
        // it.
        final int edge = -(GameScreen.screenWidth << 3);
        final int playerX = (Integer)Game.get(race, "playerX");
        assertTrue(playerX >= edge && playerX < edge + 200);
        // The hit left 31, and each edge step at 2 speed brings it to 29 or less.
        assertTrue(speed(race) <= 29);
    }

    @Test
    public void wornOutTyresEndTheRaceWithTheScoreRecordedAndShown() throws Exception {
        final RaceCanvas race = Game.race(2);
        final MainCanvas menu = GMIDlet.menuCanvas;
        // A fresh table of five zeros lets any positive score take the first slot.
        menu.scores = new int[5];
        waitForGreen(race);
        Game.press(race, KeyCodes.NUM_2);
        Game.waitFor(() -> (Integer)Game.get(race, "score") > 0);
        // Paused, the race clock stands still.
        Game.press(race, Canvas.KEY_POUND);
        // Each reading follows a paint by hand, so the two readings 700 ms apart cover frames
        // drawn while paused.
        Thread.sleep(200);
        Game.paint(race);
        final int elapsed = Game.get(race, "elapsedTime");
        Thread.sleep(700);
        Game.paint(race);
        assertEquals(elapsed, (int)(Integer)Game.get(race, "elapsedTime"));
        // The race ends in third place: its bonus of 600 counts in the score recorded.
        final int raced = Game.get(race, "score");
        // Setting tyreDamage to 4 is expected to end the race, and both writes go through a single
        // Game.serially call.
        Game.serially(() -> {
            Game.set(race, "racePosition", 3);
            Game.set(race, "tyreDamage", 4);
            return null;
        });
        Game.waitFor(() -> menu.state == 1013);
        Game.waitFor(() -> GMIDlet.display.getCurrent() == menu);
        final String score = Game.get(race, "scoreText");
        assertEquals(Integer.parseInt(score), menu.score);
        assertEquals(raced + 600, menu.score);
        assertEquals(menu.score, menu.scores[0]);
        // The saved string must start with name A, the score, then name B with 0, using the same
        // @, /, * and ~ separators as RecordsTest.
        assertTrue(Storage.data.startsWith("A@" + score + "/B*0~"));

        // FIRE moves from state 1013 to 1014, where the result texts must equal the race's
        // scoreText and timeText.
        Game.press(menu, Game.FIRE);
        assertEquals(1014, menu.state);
        assertEquals(score, menu.resultScore);
        assertEquals(Game.get(race, "timeText"), menu.resultTime);
        Game.press(menu, KeyCodes.SOFT_RIGHT);
        assertEquals(1004, menu.state);
    }
}
