/*
 * Walks to the elder to collect the gifts, then uses * and # on slots 0 and 1. After the banner
 * leaves, it checks that 0 only shows a notice, and it finally uses the 地图 from the bag so that 0
 * toggles the minimap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// With the elder's gifts (小还丹, 小蓝药, 地图) * and # use the potions; 0 shows the minimap
// only once the 地图 has been used from the bag.
public class QuickItemsTest extends FieldDriver {
    @Test
    public void potionsAndMinimap() throws Exception {
        Game game = newGame("hero");
        hold(RIGHT, 2500);
        hold(UP, 1000);
        press(FIRE); // the elder
        // The gifts are in once slot 3 holds item 36 and the script has ended (scriptState 5) with
        // the game back on the map, state 11.
        waitFor(() -> game.bagItemIds[3] == 36 && Game.gameState == 11 && Game.scriptState == 5, "the gifts");

        game.player.hp = 100;   // wounded
        game.player.mana = 20;
        press(STAR);
        // * uses the 小还丹 in slot 0: HP goes up by 50 and the slot empties.
        assertEquals(150, game.player.hp);
        assertEquals(-1, game.bagItemIds[0]);
        press(POUND);
        // Only a lower bound is checked, because 法力 can regenerate while the test runs.
        assertTrue(game.player.mana >= 70);
        assertEquals(-1, game.bagItemIds[1]);

        // Waits until the banner's right edge has passed x = 0.
        waitFor(() -> Game.bannerX + Game.bannerTextWidth <= 0, "no tip banner");
        press('0');
        waitFor(() -> "缩略地图未开启！".equals(Game.wrappedLines[0]), "the notice");
        waitState(11);

        press(RIGHT_SOFT);
        press(RIGHT);
        press(FIRE); // 装备
        waitState(24);
        press(DOWN); // the 地图, slot 3
        press(FIRE);
        press(FIRE); // 使用
        assertTrue(game.minimapUnlocked);
        waitState(24);
        press(RIGHT_SOFT);
        waitState(11);
        // Back on the map after the 地图 is used, the minimap is already shown, and each 0 after
        // that toggles it.
        assertTrue(game.minimapShown);
        press('0');
        assertFalse(game.minimapShown);
        press('0');
        assertTrue(game.minimapShown);
    }
}
