/*
 * Opens 游戏设置 from the main menu (state 48), toggles all three options in turn, and checks the
 * labels, lightEffects and record 1 of "ST". It then clears Game.flags and builds a new Game to
 * show that the constructor loads the stored bytes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 游戏设置 from the main menu toggles 音乐音效, 光影效果, 帮助提示; "ST" keeps them and the next
// start reads them back. The sound prompt's choice (here right soft, off) is kept too.
public class OptionsTest extends GameDriver {
    @Test
    public void togglesKeptInStoreAndReadAtStart() throws Exception {
        Game game = toMainMenu();
        // Byte 0 is the 音乐音效 flag, and 0 here is the off choice made at the sound prompt.
        assertEquals(0, store("ST").getRecord(1)[0]);
        assertTrue(game.lightEffects);
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        waitState(48);
        assertArrayEquals(new String[] {"音乐音效关", "光影效果开", "帮助提示开"}, game.optionsMenu.labels);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertArrayEquals(new String[] {"音乐音效开", "光影效果关", "帮助提示关"}, game.optionsMenu.labels);
        assertFalse(game.lightEffects);
        // Bytes 0 to 2 follow the option order, with 1 for 开 and 0 for 关.
        assertArrayEquals(new byte[] {1, 0, 0, 1}, store("ST").getRecord(1));
        press(RIGHT_SOFT);
        waitState(104);

        // A new start (a fresh VM's flags) reads "ST" in the Game constructor.
        Game.flags = new byte[4];
        Game restarted = new Game();
        assertArrayEquals(new byte[] {1, 0, 0, 1}, Game.flags);
        // lightEffects is set in the constructor from the loaded flags, so it follows 光影效果关.
        assertFalse(restarted.lightEffects);
    }
}
