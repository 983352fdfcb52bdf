/*
 * Plays one race through pausing and the race menu using simulated key presses. The pound key
 * pauses the race and must freeze gameTime, and the right soft key resumes it. The left soft key
 * opens the menu in state 1009, and FIRE there returns to the race. After star opens the menu, the
 * test sets state back to 1009 between choices, so each DOWN then FIRE is expected to reach a
 * different outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceMenuTest
{
    @Test
    public void pauseAndTheRaceMenu() throws Exception {
        final RaceCanvas race = Game.race(1);
        final MainCanvas menu = GMIDlet.menuCanvas;
        Game.press(race, Canvas.KEY_POUND);
        assertTrue(race.paused);
        final int time = (Integer)Game.get(race, "gameTime");
        // The 300 ms wait gives a running clock time to advance, so equal readings before and
        // after show it stood still.
        Thread.sleep(300);
        assertEquals("the race clock stops while paused", time, (int)(Integer)Game.get(race, "gameTime"));
        Game.press(race, KeyCodes.SOFT_RIGHT);
        assertFalse(race.paused);

        Game.press(race, KeyCodes.SOFT_LEFT);
        assertEquals(1009, menu.state);
        // The menu appears later, so the test waits for the display to switch before pressing
        // FIRE.
        Game.waitFor(() -> GMIDlet.display.getCurrent() == menu);
        Game.press(menu, Game.FIRE);
        Game.waitFor(() -> GMIDlet.display.getCurrent() == race);
        assertFalse(race.paused);

        Game.press(race, Canvas.KEY_STAR);
        Game.press(menu, KeyCodes.DOWN_ARROW, Game.FIRE);
        assertEquals("new race goes to car select", 1010, menu.state);
        menu.state = 1009;
        Game.press(menu, KeyCodes.DOWN_ARROW, Game.FIRE);
        assertEquals("main menu", 1004, menu.state);
        menu.state = 1009;
        Game.press(menu, KeyCodes.DOWN_ARROW, Game.FIRE);
        assertEquals("exit ends the MIDlet", null, GMIDlet.gameTimer);
        Game.waitHere(() -> MIDletBridge.getCurrentMIDlet() != GMIDlet.midlet);
    }
}
