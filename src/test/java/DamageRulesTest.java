/*
 * Puts a monster next to the player with random draws fixed, and measures each blow by the HP it
 * takes. It then casts with the 3 key at the monster under rising skill levels and boosts, and
 * checks the HP the monster loses each time.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

// Fight rules: a monster's blow takes its attack less the player's defence, at least 1, and
// a fifth of that under 金刚不坏; a skill hit is the skill's power (+10 % a skill level) plus a tenth
// of the player's 法力, plus a tenth more per strengthening.
public class DamageRulesTest extends FieldDriver {
    @Test
    public void blowsAndSkillHits() throws Exception {
        Game game = newGame("hero");
        Unit p = game.player;
        Screen.random = new Random() {
            public int nextInt() {
                return 4; // every blow and every cast lands
            }
        };
        Unit king = game.addEntity(10, 2, 10, 8); // 妖王 (attack 40) beside the player, facing them
        king.worldX = p.worldX + 10;
        Game.scriptState = 5;
        p.defense = 100;
        assertEquals(1, blow(p));
        p.defense = 5;
        assertEquals(35, blow(p));
        game.skillLevels[1] = 1; // 金刚不坏 learned
        press('2');
        assertEquals(7, blow(p));

        // Defence goes back to 100 so each blow takes only 1 HP and the player lasts through the
        // casts.
        p.defense = 100;
        Game.combatArea = true; // as in the field: skills are cast here
        king.hp = 1000;
        // A short hold turns the player toward the king, which stands to the right.
        hold(RIGHT, 30);
        press('3');
        waitFor(() -> king.hp == 1000 - 30, "20 + 100/10");
        game.skillLevels[2] = 3;
        Thread.sleep(500);
        press(FIRE);
        waitFor(() -> king.hp == 970 - 34, "20*1.1*1.1 + 10");
        Game.skillBoosts[2] = 1;
        Thread.sleep(500);
        press(FIRE);
        waitFor(() -> king.hp == 936 - 40, "34 + 34/10*2");
    }

    static int blow(Unit p) throws Exception {
        int hp = p.hp;
        waitFor(() -> p.hp < hp, "a blow");
        return hp - p.hp;
    }
}
