/*
 * Drives the main canvas as a player would, through Game's key and paint helpers on the event
 * thread. The tests cover wrapping the menu selection, the screen each item opens, the volume and
 * sound toggle, turning help pages, the records table, and choosing a car that then starts the
 * race. Each test sets fields such as menuIndex, state or scores directly before pressing keys, so
 * it doesn't depend on what an earlier test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void mainMenuWrapsAndOpensEachItem() throws Exception {
        final MainCanvas menu = Game.menu();
        menu.menuIndex = 0;
        // From the first of seven items, UP wraps to the last, index 6.
        Game.press(menu, KeyCodes.UP_ARROW);
        assertEquals(6, menu.menuIndex);
        // NUM_8 moves down, wrapping from 6 back to 0.
        Game.press(menu, KeyCodes.NUM_8);
        assertEquals(0, menu.menuIndex);
        // The expected state after fire for items 0 to 5; the sound item toggles in place, so the
        // state stays 1004, and Exit is left to ExitTest.
        final int[] opens = { 1010, 1005, 1004, 1006, 1007, 1008 };
        for (int item = 0; item < opens.length; item++) {
            // Reset before each press, because opening an item changes the state.
            menu.state = 1004;
            menu.menuIndex = item;
            Game.press(menu, Game.FIRE);
            assertEquals(opens[item], menu.state);
        }
        // The loop ends on About (1008); left soft returns from it to the menu.
        Game.press(menu, KeyCodes.SOFT_LEFT);
        assertEquals(1004, menu.state);
    }

    @Test
    public void soundItemTogglesMusicAndSetsTheVolumeWithinRange() throws Exception {
        final MainCanvas menu = Game.menu();
        menu.menuIndex = 2;
        assertTrue(menu.soundOn);
        // Seven presses from the starting volume of 3 stop at 5, so the volume is held at its top.
        for (int i = 0; i < 7; i++) {
            Game.press(menu, KeyCodes.RIGHT_ARROW);
        }
        assertEquals(5, GMIDlet.volume);
        for (int i = 0; i < 7; i++) {
            // Seven NUM_4 presses bring it down and stop at 0.
            Game.press(menu, KeyCodes.NUM_4);
        }
        assertEquals(0, GMIDlet.volume);
        Game.press(menu, Game.FIRE);
        assertFalse(menu.soundOn);
        Game.press(menu, KeyCodes.RIGHT_ARROW);
        assertEquals("volume is fixed while sound is off", 0, GMIDlet.volume);
        Game.press(menu, Game.FIRE);
        assertTrue(menu.soundOn);
        // The label is checked after a paint, once sound is back on.
        Game.paint(menu);
        assertEquals(GameScreen.soundOnLabel, GameScreen.mainMenu[2]);
    }

    @Test
    public void textPagesTurnWithinRangeAndGoBack() throws Exception {
        final MainCanvas menu = Game.menu();
        menu.menuIndex = 1;
        Game.press(menu, Game.FIRE);
        assertEquals(1005, menu.state);
        // TextPager.page is static and shared, so the test sets the first page itself.
        TextPager.page = 1;
        for (int i = 0; i < 10; i++) {
            // Ten presses are more than help has pages; the page must move forward without going
            // past the last.
            Game.press(menu, KeyCodes.DOWN_ARROW);
        }
        Game.paint(menu);
        assertTrue("help has more than one page", TextPager.page > 1);
        for (int i = 0; i < 10; i++) {
            // Ten presses back must stop on page 1, not below it.
            Game.press(menu, KeyCodes.UP_ARROW);
        }
        Game.paint(menu);
        assertEquals(1, TextPager.page);
        // The pound key also leaves the help page.
        Game.press(menu, Canvas.KEY_POUND);
        assertEquals(1004, menu.state);
    }

    @Test
    public void recordsTableShowsAndGoesBack() throws Exception {
        final MainCanvas menu = Game.menu();
        // Gives the records table a score to draw when it paints.
        menu.scores = new int[] { 900, 0, 0, 0, 0 };
        menu.menuIndex = 3;
        Game.press(menu, Game.FIRE);
        assertEquals(1006, menu.state);
        Game.paint(menu);
        Game.press(menu, KeyCodes.SOFT_LEFT);
        assertEquals(1004, menu.state);
    }

    @Test
    public void carSelectCyclesThreeCarsAndStartsTheRaceWithTheChosenCar() throws Exception {
        final MainCanvas menu = Game.menu();
        menu.menuIndex = 0;
        Game.press(menu, Game.FIRE);
        assertEquals(1010, menu.state);
        menu.carIndex = 0;
        // From car 0, LEFT wraps to car 2, and two RIGHT presses go 2 to 0 to 1.
        Game.press(menu, KeyCodes.LEFT_ARROW);
        assertEquals(2, menu.carIndex);
        Game.press(menu, KeyCodes.RIGHT_ARROW, KeyCodes.RIGHT_ARROW);
        assertEquals(1, menu.carIndex);
        Game.paint(menu);
        Game.press(menu, Game.FIRE);
        assertEquals(1011, menu.state);
        Game.waitFor(() -> GMIDlet.raceCanvas != null && GMIDlet.display.getCurrent() == GMIDlet.raceCanvas);
        // carImages is a private static field of RaceCanvas, read by reflection.
        final Image[] cars = Game.get(RaceCanvas.class, "carImages");
        assertNotNull(cars[0]);
        final int[] pixel = new int[1];
        // getRGB gives ARGB ints: bits 16 to 23 are red and bits 8 to 15 are green, so the
        // assertion compares those two channels of the top-left pixel.
        cars[3].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertTrue("car 1's frames are the green set", (pixel[0] >> 8 & 255) > (pixel[0] >> 16 & 255));
    }
}
