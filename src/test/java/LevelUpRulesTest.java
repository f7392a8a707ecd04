/*
 * Kills two monsters with a fixed random source to check exp and gold, then calls levelUp directly
 * on chosen pools to check each growth band and the next-level threshold.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

// Fight rules: a kill gives maxHp/2 exp (twice with 双倍经验) and, on a roll under 40, gold
// (31..89 % of the monster's attack); a level adds 5 % HP and 10 % 法力 (3 % and 4 % from level 10,
// 2 % above 20, 1 % above 30; equipment bonuses left out), 2 % 体力, 5 attribute points and a
// skill point; the next level needs 10·(level³+10) exp more than the last.
public class LevelUpRulesTest extends FieldDriver {
    @Test
    public void killRewardsAndGrowth() throws Exception {
        Game game = newGame("hero");
        Unit p = game.player;
        // Every nextInt() returns 4, so each roll is fixed; Screen.random is static and stays
        // replaced after this test.
        Screen.random = new Random() {
            public int nextInt() {
                return 4; // casts land; the drop roll 4 gives gold
            }
        };
        Game.combatArea = true; // as in the field: skills are cast here
        int gold = p.money;
        kill(game, 0, 15);
        // 15 exp is half the 小妖's 30 HP.
        assertEquals(15, p.experience);
        // 8 * 64 / 100 truncates to 5 in integer arithmetic, which is the same amount as the loot
        // message.
        assertEquals(gold + 8 * 64 / 100, p.money);
        assertEquals("得到:5金币", game.lootMessage);
        game.active = true; // 双倍经验
        kill(game, 15, 30);
        // With 双倍经验 the second kill gives 2 × 15 = 30, for a total of 45.
        assertEquals(45, p.experience);

        assertEquals(200, game.nextLevelExp());
        p.maxHp = 200;
        p.maxMana = 120;
        p.maxStamina = 100;
        game.equipIds[5] = 26; // 铜靴, 法力 +20
        int points = p.attributePoints, skillPoints = p.skillPoints;
        game.levelUp();
        // 5 % of maxHp 200 is 10, so maxHp becomes 210 and hp is refilled to it. 法力 grows by 10 %
        // of 100, leaving out the boots' +20, so 120 becomes 130. 体力 grows by 2 % of 100, to 102.
        assertEquals(1, p.level);
        assertEquals(210, p.hp);
        assertEquals(210, p.maxHp);
        assertEquals(130, p.maxMana);
        assertEquals(102, p.maxStamina);
        assertEquals(points + 5, p.attributePoints);
        assertEquals(skillPoints + 1, p.skillPoints);
        // Level 1 adds 10·(1³+10) = 110 to the previous 200.
        assertEquals(200 + 110, game.nextLevelExp());
        game.equipIds[5] = -1;
        // Each row holds a starting level, then the expected maxHp and 法力 from 1000: level 10
        // gives 3 % and 4 %, level 21 gives 2 % and level 31 gives 1 %, with the boots removed
        // above so no bonus applies.
        int[][] bands = {{10, 1030, 1040}, {21, 1020, 1020}, {31, 1010, 1010}};
        for (int[] band : bands) {
            p.level = band[0];
            p.maxHp = p.maxMana = 1000;
            game.levelUp();
            assertEquals(band[1], p.maxHp);
            assertEquals(band[2], p.maxMana);
        }
    }

    // A 小妖 (30 HP) beside the player, shot with 六阳融雪 (30 damage).
    static void kill(Game game, int exp, int expGained) throws Exception {
        Unit imp = game.addEntity(9, 2, 10, 8);
        // Places the imp beside the player so the shot reaches it.
        imp.worldX = game.player.worldX + 10;
        Game.scriptState = 5;
        hold(RIGHT, 30);
        press(FIRE);
        // Waits for the exact total, so an extra or missing exp award fails by timeout.
        waitFor(() -> game.player.experience == exp + expGained, "exp for the kill");
    }
}
