/*
 * Starts a new game in town and checks the name banner, the eight sprites and the start at
 * (160,128). Walking down stops at y 218 and scrolls the view to the map's south edge. Walking
 * right reaches the exit, and go2.s loads the 24-wide field with its name, the player at (32,128)
 * and five sprites.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Arrows move the player, walls stop it, the view follows, each scene shows its name.
public class WalkTest extends GameDriver {
    @Test
    public void walkToTheWallThenOutOfTownIntoTheField() throws Exception {
        Game game = newGame("walker");
        assertEquals("清源村", game.placeName); // drawn while frameTick < 80
        assertTrue(game.frameTick < 80);
        assertEquals(8, Game.sprites.size()); // the player and the seven villagers 1.s adds
        assertEquals(160, Game.player.worldX);
        assertEquals(128, Game.player.worldY);
        // Kept so the walk down can be shown to move the view.
        int cameraY = game.cameraY;

        walk(DOWN);
        assertEquals(160, Game.player.worldX);
        assertEquals(218, Game.player.worldY); // the south wall (y 240) stops the hitbox
        assertTrue("the view scrolls to the map's south edge", game.cameraY < cameraY
                && game.cameraY <= Screen.screenHeight - game.mapHeight * game.tileHeight);

        walk(RIGHT); // into the exit cells (15..17, 13..14): go2.s takes the player to the field
        // The state pair already holds in town, so mapWidth 24 is what shows the field has loaded.
        waitFor(() -> Game.gameState == 11 && Game.scriptState == 5 && game.mapWidth == 24, "the field");
        assertEquals("荒凉之地", game.placeName);
        assertTrue(game.frameTick < 80);
        assertEquals(32, Game.player.worldX);
        assertEquals(128, Game.player.worldY);
        assertEquals(5, Game.sprites.size()); // the player and the four monsters 2.s adds
    }
}
