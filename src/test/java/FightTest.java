/*
 * Walks to the field and waits for a monster to move. It tries the unlearned skill key, casts the
 * learned one, then steps and fires at the nearest monster until the player reaches level 1.
 * Finally it reads the saved role record to find the level there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

// In the field monsters come; 2 is unlearned, 3 casts 六阳融雪, fire repeats it; kills give
// exp until the level rises (升级至:1) and the role is saved.
public class FightTest extends FieldDriver {
    @Test
    public void castKillLevelUpAndSave() throws Exception {
        Game game = newGame("hero");
        toField(game);
        Unit imp = (Unit) game.sprites.elementAt(1);
        int impY = imp.worldY;
        waitFor(() -> imp.worldY != impY, "a monster moving");

        press('2');
        assertEquals("金刚不坏未习得!", String.join("", game.player.captionLines));
        int mana = game.player.mana;
        press('3');
        assertEquals(2, game.player.attackMode);
        assertTrue(game.effects.size() > 0);
        assertTrue(game.player.mana < mana);
        ParticleEffect spell = null;
        // The last effect whose source is the player is kept as the cast to wait on.
        for (Object effect : game.effects.toArray())
            if (((ParticleEffect) effect).source == game.player)
                spell = (ParticleEffect) effect;
        final ParticleEffect cast = spell; // one shot: without double shot its second slot is empty
        waitFor(() -> cast.finished, "the spell's effect to end");

        // At most 300 steps; the loop stops early at level 1 or when no monster is left.
        for (int i = 0; i < 300 && game.player.level == 0 && game.sprites.size() > 1; i++)
            step(game, nearestMonster(game), true);
        assertEquals(1, game.player.level);
        assertEquals("升级至:1", Game.wrappedLines[0]);
        assertTrue(game.player.experience >= 200);

        DataInputStream role = new DataInputStream(new ByteArrayInputStream(store("ROLEhero").getRecord(1)));
        // For example, with 3 variables the skip is 3 * 4 + 4 = 16 bytes before the level.
        role.skipBytes(role.readShort() * 4 + 4); // script variables, camera
        assertEquals(1, role.readShort()); // the level
    }
}
