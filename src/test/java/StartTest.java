/*
 * Starts the MIDlet and follows the menu states. The splash (1001) gives way to 1002 once the bar
 * fills. The left soft key then turns sound off and moves to 1003, and FIRE reaches the main menu,
 * 1004.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashFillsThenSoundPromptAndIntroLeadToTheMenu() throws Exception {
        Game.start();
        final MainCanvas menu = GMIDlet.menuCanvas;
        assertEquals("the splash shows first", 1001, menu.state);
        Game.waitFor(() -> menu.state == 1002);
        assertEquals("the filled bar is reset for later use", 0, menu.progress);
        assertTrue(GMIDlet.gameTimer != null && GMIDlet.volumeControl != null);

        Game.press(menu, KeyCodes.SOFT_LEFT);
        assertFalse(menu.soundOn);
        assertEquals(1003, menu.state);
        Game.press(menu, Game.FIRE);
        assertEquals(1004, menu.state);
    }
}
