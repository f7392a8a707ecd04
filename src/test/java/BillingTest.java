/*
 * Runs each shop and revive purchase twice through the same key presses, first with billing
 * answering unpaid and then paid. It checks each purchase's own effect and the purchase log. All
 * purchases happen in one game in a fixed order, so later checks build on earlier grants.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Every purchase in the game stays behind the billing check. Unpaid (the stand-in's
// answer) nothing is granted and nothing is logged; answered paid by the test's own call, the same
// keys grant it, so the check is what refuses. (双倍经验: SuperItemsTest.)
public class BillingTest extends GameDriver {
    /**
     * The key code Canvas uses for the 9 key.
     */
    static final int NINE = 57;

    interface Keys {
        void press() throws Exception;
    }

    static void buy(String what, Keys keys, Check granted) throws Exception {
        // The log is copied first so the test can show that an unpaid attempt adds nothing.
        String log = GameText.eventLog;
        keys.press();
        assertFalse(what + " granted unpaid", granted.ok());
        assertEquals(what + " logged unpaid", log, GameText.eventLog);
        // Back on the map between the attempts, so both attempts start from the same screen.
        toMap();
        SmsBilling.answerForTest(true);
        keys.press();
        // Reset right after the paid presses, so every following purchase starts unpaid again.
        SmsBilling.answerForTest(false);
        assertTrue(what + " not granted paid", granted.ok());
        toMap();
    }

    @Test
    public void unpaidPurchasesGrantNothing() throws Exception {
        Game game = newGame("abc");
        Unit player = game.player;
        // A revive needs the defeat screen, so HP is set to 0 and the defeat check is run by hand
        // before the two fire presses.
        buy("复活", () -> {
            player.hp = 0;
            game.checkDefeat();
            press(FIRE);
            press(FIRE);
            waitState(11);
        }, () -> game.countSlot(1) == 5);
        int cap = player.maxMana;
        buy("魔法上限", () -> {
            press(NINE);
            press(DOWN, 2);
            press(FIRE);
            press(FIRE);
        }, () -> player.maxMana > cap);
        buy("物品栏", () -> {
            press(NINE);
            press(DOWN, 6);
            press(FIRE);
            press(FIRE);
        }, () -> game.bagItemIds.length == 48);
        // 万剑穿心 (skill 3) is above the player's level; 生生不息 (skill 0) is learned, no points left.
        buy("超强技能", () -> {
            press(NINE);
            press(DOWN, 3);
            press(FIRE);
            press(RIGHT);
            press(FIRE);
            press(FIRE);
        }, () -> game.skillLevels[3] == 1);
        buy("技能点数", () -> {
            press(NINE);
            press(DOWN, 3);
            press(FIRE);
            press(FIRE);
            press(FIRE);
        }, () -> player.skillPoints == 3);
        // Counted after the revive's five pills, so the check sees only this purchase's eight.
        int pills = game.countSlot(1);
        buy("超强装备", () -> {
            press(NINE);
            press(FIRE);
            press(FIRE);
            press(FIRE);
        }, () -> game.countSlot(1) == pills + 8);
        buy("攻击灵兽", () -> {
            press(NINE);
            press(DOWN, 4);
            press(FIRE);
            press(FIRE);
        }, () -> Game.attackPetOwned);
        buy("防护灵兽", () -> {
            press(NINE);
            press(DOWN, 5);
            press(FIRE);
            press(FIRE);
        }, () -> Game.guardPetOwned);
        // One id for each paid attempt, in the order the purchases ran; a second entry for any id
        // would break the match.
        assertEquals("107,101,102,105,106,1,103,104,", GameText.eventLog);
    }
}
