/*
 * Opens the super item menu, picks its second entry and confirms. While billing answers unpaid,
 * the game goes inactive and logs nothing. After answerForTest(true), the next FIRE makes it
 * active again and logs purchase id 100.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// `9` opens the super items (state 55); 获得双倍经验 is a purchase behind the billing
// check: unpaid nothing is granted, paid (the test's own answer) it is. The other purchases:
// BillingTest.
public class SuperItemsTest extends GameDriver {
    @Test
    public void doubleExpIsBoughtOnlyWhenPaid() throws Exception {
        Game game = newGame("abc");
        // 57 is the key code of '9', the key the other tests press as a character.
        press(57);
        assertState(55);
        assertArrayEquals(new String[] {"超强装备", "获得双倍经验", "提高魔法上限", "习得超强技能", "攻击灵兽", "防护灵兽", "增加物品栏"},
                game.superItemMenu.labels);
        press(DOWN);
        press(FIRE);
        assertState(78);
        press(FIRE);
        assertFalse(game.active);
        assertEquals("", GameText.eventLog);
        SmsBilling.answerForTest(true);
        press(FIRE);
        assertTrue(game.active);
        // The paid purchase appends its id followed by a comma.
        assertEquals("100,", GameText.eventLog);
    }
}
