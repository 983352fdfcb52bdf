/*
 * Checks that choosing Exit from the main menu ends the MIDlet: UP wraps the selection to the last
 * item and fire chooses it. The test then waits until MicroEmulator no longer reports this MIDlet
 * as the current one.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        final MainCanvas menu = Game.menu();
        Game.press(menu, KeyCodes.UP_ARROW);
        Game.press(menu, Game.FIRE);
        // The timer is cancelled and cleared by destroyApp.
        assertNull(GMIDlet.gameTimer);
        Game.waitHere(() -> MIDletBridge.getCurrentMIDlet() != GMIDlet.midlet);
    }
}
