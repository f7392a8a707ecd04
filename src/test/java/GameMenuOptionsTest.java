/*
 * Drives a new game into the game menu, goes four entries down to 游戏設置 and two more to the third
 * option, then checks the option labels and the stored byte before two backs return through state
 * 18 to the map (state 11).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// From the game menu, 游戏设置 toggles an option, keeps it in "ST" and goes back to the game menu.
public class GameMenuOptionsTest extends GameDriver {
    @Test
    public void togglesFromTheGameMenu() throws Exception {
        Game game = newGame("opt");
        press(LEFT_SOFT);
        waitState(18);
        press(DOWN, 4);
        press(FIRE);
        waitState(49);
        press(DOWN, 2);
        press(FIRE);
        assertArrayEquals(new String[] {"音乐音效关", "光影效果开", "帮助提示关"}, game.optionsMenu.labels);
        // Byte 2 of record 1 holds the third toggle, and 0 matches the label 帮助提示关.
        assertEquals(0, store("ST").getRecord(1)[2]);
        press(RIGHT_SOFT);
        waitState(18);
        press(RIGHT_SOFT);
        waitState(11);
    }
}
