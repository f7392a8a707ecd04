/*
 * Walks to the field and keeps stepping toward the last sprite without firing until the game
 * leaves state 11. It then follows the defeat message, the revive menu and the unpaid revive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Standing by the 妖王 until HP runs out shows the defeat message, then the revive offer;
// unpaid, /end.s takes the player back to the town and gold drops to two thirds.
public class DefeatTest extends FieldDriver {
    @Test
    public void defeatReviveUnpaid() throws Exception {
        Game game = newGame("hero");
        toField(game);
        Unit king = (Unit) game.sprites.lastElement();
        for (int i = 0; i < 300 && Game.gameState == 11; i++)
            step(game, king, false);
        waitState(15);
        assertTrue(game.player.hp <= 0);
        assertTrue(String.join("", game.messageLines).startsWith("战斗失败！"));

        press(FIRE);
        waitState(108);
        assertArrayEquals(new String[] {"复活", "取消"}, game.reviveMenu.labels);
        int gold = game.player.money;
        press(FIRE); // 复活, unpaid
        waitFor(() -> "/1.s".equals(game.currentLabel) && Game.gameState == 11, "the town");
        // Integer division rounds down; for example, 100 gold becomes 66.
        assertEquals(gold * 2 / 3, game.player.money);
        assertTrue(game.player.hp > 0);
    }
}
