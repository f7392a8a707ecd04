/*
 * Walks a new game to the villager, accepts the job change in state 69 and checks level 30 with
 * script variable ch set to 7. Talking again then shows that a second accept leaves only the 你已转职
 * reply.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// G 10 (state 69): the job change sets level 30 and ch, once.
public class JobChangeTest extends VillagerDriver {
    @Test
    public void changeOnce() throws Exception {
        Game game = newGame("job");
        walk(LEFT);
        walk(DOWN);
        press(FIRE);
        waitState(69);
        press(FIRE);
        assertEquals("转职成功!", dialog(game));
        assertEquals(30, Game.player.level);
        assertEquals(7, var(game, "ch"));

        waitState(11);
        press(FIRE);
        assertEquals("你已转职", dialog(game));
        waitState(69);
        press(FIRE); // no second 转职成功!
        assertEquals(69, Game.gameState);
        assertEquals("你已转职", dialog(game));
    }
}
