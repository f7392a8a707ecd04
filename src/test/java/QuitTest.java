/*
 * Checks that 退出游戏 ends the MIDlet: MicroEmulator's current MIDlet changes, the game state becomes
 * -1 and the display no longer shows the game.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

// 退出游戏 ends the MIDlet; the host takes the screen back.
public class QuitTest extends GameDriver {
    @Test
    public void quitEndsTheMidlet() throws Exception {
        toMainMenu();
        press(FIRE);
        assertSame(App.instance, MIDletBridge.getCurrentMIDlet());
        press(DOWN, 3);
        press(FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != App.instance, "the MIDlet to end");
        assertState(-1);
        assertNotSame(App.game, current());
    }
}
