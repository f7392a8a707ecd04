/*
 * Brings the player to 0 HP while a pet reserve is set. It checks that the game stays in state 11
 * until the reserve is spent and only then shows the defeat (state 15). It then buys a revive with
 * billing answering paid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

// Defeat rules: while a guardian pet lives (guardPetDead false), blows at 0 HP spend its reserve
// (a fifth of max HP) and the defeat waits for that; a paid revive
// refills HP on the spot and gives five 大还丹.
public class DefeatRulesTest extends FieldDriver {
    @Test
    public void reserveThenPaidRevive() throws Exception {
        Game game = newGame("hero");
        Unit p = game.player;
        Screen.random = new Random() {
            public int nextInt() {
                return 4; // every blow lands
            }
        };
        Game.guardPetDead = false;
        Game.guardPetReserve = p.maxHp / 5;
        Unit king = game.addEntity(10, 2, 10, 8); // 妖王 (35 a blow) beside the player
        king.worldX = p.worldX + 10;
        Game.scriptState = 5;
        waitFor(() -> p.hp <= 0, "HP at 0");
        // Still in play at 0 HP, because the reserve is now taking the blows.
        assertEquals(11, Game.gameState);
        waitState(15);
        assertTrue(Game.guardPetReserve <= 0);

        SmsBilling.answerForTest(true);
        press(FIRE);
        waitState(108);
        press(FIRE); // 复活, paid
        waitState(11);
        assertEquals(p.maxHp, p.hp);
        assertEquals(5, game.countSlot(1));
        assertTrue(GameText.eventLog.endsWith("107,"));
    }
}
