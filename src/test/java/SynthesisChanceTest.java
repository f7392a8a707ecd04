/*
 * Fixes the synthesis roll by making Screen.random's nextInt return a chosen value. Extra gems are
 * bought through the paid super item menu, then the sword is synthesized twice. Roll 10 is not
 * under the level-0 bar of 10, so the sword rises to level 1. Roll 19 is under the level-1 bar of
 * 20, so the sword goes back to 0. Each try costs one gem, counted by countSlot(4).
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

// The synthesis rule: the roll decides (below 10 % fails at level 0, below 20 % at level 1);
// a success raises the level by one, a failure puts a raised item back to 0; each try spends a gem.
public class SynthesisChanceTest extends VillagerDriver {
    // At the synthesis villager: 铜剑 (bag slot 1), 合成, with the roll fixed.
    static String synthesize(Game game, int roll) throws Exception {
        Random dice = Screen.random;
        // Only nextInt() is overridden, and it returns the same roll on every call during these
        // presses.
        Screen.random = new Random() {
            public int nextInt() {
                return roll;
            }
        };
        press(FIRE);
        waitState(24);
        press(RIGHT);
        press(FIRE, 2);
        // The game's Random goes back after the presses, so later draws are random again.
        Screen.random = dice;
        String said = dialog(game);
        waitState(11);
        return said;
    }

    @Test
    public void successRaisesFailureResets() throws Exception {
        Game game = newGame("gems");
        walk(LEFT);
        walk(UP);
        press(FIRE);
        waitState(24); // 宝石 and 铜剑 given
        press(RIGHT_SOFT);
        waitState(11);
        SmsBilling.answerForTest(true);
        press('9');
        press(FIRE); // 超强装备
        press(RIGHT, 2);
        press(FIRE, 2); // 5 宝石, 买进
        press(RIGHT_SOFT, 2);
        waitState(11);
        // One gem from the villager plus five bought makes 6.
        assertEquals(6, game.countSlot(4));

        assertEquals("运气真不错，装备狂升一级！", synthesize(game, 10));
        assertEquals(1, game.bagItemTiers[1]);
        assertEquals(5, game.countSlot(4));
        assertEquals("运气真背，什么都没得到！", synthesize(game, 19));
        assertEquals(0, game.bagItemTiers[1]);
        assertEquals(4, game.countSlot(4));
        // A failed try resets the level but keeps the sword, id 6, in slot 1.
        assertEquals(6, game.bagItemIds[1]);
    }
}
