/*
 * Visits each game-menu entry from state 18 and comes back, then walks the player right and saves
 * with 保存退出. It checks that the save writes the current position into record 1 of "ROLEabc",
 * clears the map data and passes through state 101 to the main menu (state 104).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

// The game menu (left soft key, state 18); 保存退出 saves, frees the game, main menu.
public class GameMenuTest extends GameDriver {
    @Test
    public void gameMenu() throws Exception {
        Game game = newGame("abc");
        press(LEFT_SOFT);
        assertState(18);
        // The press counts below index into this order: 超强道具 is entry 0, 返回游戏 is 2, 按键操纵 is 3 and
        // 游戏设置 is 4, and UP from entry 0 wraps to 保存退出.
        assertArrayEquals(new String[] {"超强道具", "玩家互动", "返回游戏", "按键操纵", "游戏设置", "保存退出"},
                game.gameMenu.labels);
        press(FIRE);
        assertState(55);
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        press(DOWN, 2);
        press(FIRE);
        assertState(11);
        press(LEFT_SOFT);
        press(DOWN, 3);
        press(FIRE);
        assertState(39);
        press(RIGHT_SOFT);
        // Coming back from the key screen keeps 按键操纵 selected, so one DOWN reaches 游戏设置.
        press(DOWN);
        press(FIRE);
        assertState(49);
        press(RIGHT_SOFT);
        assertState(18);
        press(RIGHT_SOFT);
        hold(RIGHT, 600);
        int x = game.player.worldX, y = game.player.worldY;
        // No role record exists before 保存退出, so the record read below can only come from this
        // save.
        assertNull(store("ROLEabc"));
        press(LEFT_SOFT);
        press(UP);
        press(FIRE);
        assertState(101);
        assertNull(game.mapData);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store("ROLEabc").getRecord(1)));
        // Skips a leading short count of 4-byte entries plus 6 and 36 more bytes to reach the two
        // shorts for worldX and worldY; with a count of 0 this skips 42 bytes.
        saved.skipBytes(saved.readShort() * 4 + 6 + 36);
        assertEquals(x, saved.readShort());
        assertEquals(y, saved.readShort());
        press(FIRE);
        waitState(104);
    }
}
