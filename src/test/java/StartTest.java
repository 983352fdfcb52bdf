import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashFillsThenSoundPromptAndIntroLeadToTheMenu() throws Exception {
        Game.start();
        final MainCanvas menu = GMIDlet.menuCanvas;
        assertSame(menu, GMIDlet.display.getCurrent());
        Game.waitFor(() -> menu.progress > 10 || menu.state != 1001);
        Game.waitFor(() -> menu.state == 1002);
        assertTrue(GMIDlet.gameTimer != null && GMIDlet.volumeBar != null);

        Game.press(menu, KeyCodes.SOFT_LEFT);
        assertFalse(menu.soundOn);
        assertEquals(1003, menu.state);
        Game.press(menu, Game.FIRE);
        assertEquals(1004, menu.state);
    }
}
