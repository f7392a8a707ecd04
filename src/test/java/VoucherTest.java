/*
 * Asks the voucher villager while holding none. Then two 魔法上限 purchases through '9', with billing
 * paid, bring voucherCount to 2 × 50 = 100. On the next visit, the exchange puts one of twelve
 * listed items in bag slot 0, names it in the message and spends all 100 vouchers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// G 2 (state 44): fewer than 100 vouchers say how many are held; 100 give a random high
// item. Vouchers come with paid purchases (50 each): two 魔法上限 from the 9 key.
public class VoucherTest extends VillagerDriver {
    @Test
    public void countThenExchange() throws Exception {
        Game game = newGame("coupon");
        walk(UP);
        walk(RIGHT);
        press(FIRE);
        waitState(44);
        press(FIRE);
        assertTrue(message(game), message(game).startsWith("您有0张购物券。"));
        press(FIRE);
        waitState(11);

        SmsBilling.answerForTest(true);
        press('9');
        // Two steps down from the first entry reach 提高魔法上限, the third in the order SuperItemsTest
        // checks.
        press(DOWN, 2);
        press(FIRE);
        waitState(78);
        // The first FIRE reached state 78, and this FIRE and the next each buy once, 50 vouchers
        // each.
        press(FIRE);
        waitState(78);
        press(FIRE);
        waitState(78);
        press(RIGHT_SOFT, 2);
        waitState(11);
        assertEquals(100, game.voucherCount);

        press(FIRE);
        waitState(44);
        press(FIRE);
        byte item = game.bagItemIds[0];
        assertTrue(Arrays.asList(4, 12, 15, 20, 24, 29, 35, 36, 37, 38, 39, 59).contains((int) item));
        // The message is exactly six spaces, 恭喜！得到, then the item's name.
        assertEquals("      恭喜！得到" + game.itemNames[item], message(game));
        assertEquals(0, game.voucherCount);
    }
}
