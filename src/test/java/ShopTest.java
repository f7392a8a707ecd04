/*
 * Walks to the merchant, buys the first shelf item, is refused a dearer one, then sells the bought
 * item back. Gold and bag are checked after each step. Worked through: 300 - 20 = 280, the sword
 * at 320 is refused and money stays 280, then selling at half of 20 gives 290.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The merchant's G 1 shop: buy from the shelf with gold, 金钱不足！ when short, sell from
// the bag at half price.
public class ShopTest extends VillagerDriver {
    @Test
    public void buyShortOfGoldSell() throws Exception {
        Game game = newGame("shop");
        walk(UP);
        walk(LEFT);
        press(FIRE);
        waitState(24);
        press(FIRE, 2); // shelf cell 0: 小还丹 for 20, 买进
        assertEquals(280, Game.player.money);
        // Item id 0 goes into the first free bag slot.
        assertEquals(0, game.bagItemIds[0]);
        press(DOWN, 2);
        press(FIRE, 2); // cell 6: 银剑 for 320
        assertEquals("金钱不足！", dialog(game));
        assertEquals(280, Game.player.money);
        // The refused purchase leaves slot 1 empty.
        assertEquals(-1, game.bagItemIds[1]);
        waitState(24);
        press(RIGHT, 3); // out of the shelf: the same press moves one cell on in the bag
        press(LEFT);
        press(FIRE, 2); // bag slot 0, 卖出
        assertEquals(290, Game.player.money);
        assertEquals(-1, game.bagItemIds[0]);
    }
}
