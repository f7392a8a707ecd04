/*
 * Starts the MIDlet through the host and presses through to the main menu. After the left soft
 * key, flags[0] is 1 and store "ST" holds one record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// The host starts the MIDlet; splash, logo, sound prompt, main menu.
public class StartTest extends GameDriver {
    @Test
    public void splashLogoSoundPromptMainMenu() throws Exception {
        Game game = start();
        assertSame(game, current());
        press(LEFT_SOFT);
        waitState(101);
        assertEquals(1, Game.flags[0]);
        assertEquals(1, store("ST").getNumRecords());
        // FIRE leads from state 101 to the main menu in state 104.
        press(FIRE);
        waitState(104);
        assertArrayEquals(new String[] {"开始游戏", "帮助信息", "游戏设置", "退出游戏"}, game.mainMenu.labels);
    }
}
