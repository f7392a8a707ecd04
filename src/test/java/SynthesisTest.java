/*
 * On the first visit to the synthesis villager, a gem and a copper sword are given. Synthesizing
 * with the real random roll spends the gem and leaves the sword at level 1 or 0, and the dialog
 * must match the outcome. A second talk, with no gem left, ends on the message screen in state 15
 * with the refusal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// G 4: with a gem (item 4) an equipment item's level goes up, or back to 0, by chance; the
// gem is spent either way. Without a gem the villager refuses.
public class SynthesisTest extends VillagerDriver {
    @Test
    public void gemRaisesOrResetsTheLevel() throws Exception {
        Game game = newGame("smith");
        walk(LEFT);
        walk(UP);
        press(FIRE);
        waitState(24); // first visit: 宝石 and 铜剑 given
        assertEquals(4, game.bagItemIds[0]);
        assertEquals(6, game.bagItemIds[1]);
        press(RIGHT);
        press(FIRE, 2); // 铜剑, 合成
        // The gem in slot 0 is gone whichever way the roll went.
        assertEquals(-1, game.bagItemIds[0]);
        String said = dialog(game);
        // The roll is not fixed here, so the expected text is chosen from the level actually
        // reached.
        if (game.bagItemTiers[1] == 1)
            assertEquals("运气真不错，装备狂升一级！", said);
        else
            assertEquals("运气真背，什么都没得到！", said);
        assertTrue(game.bagItemTiers[1] <= 1);
        waitState(11);
        press(FIRE);
        waitState(15);
        assertTrue(message(game), message(game).startsWith("您没有宝石"));
    }
}
