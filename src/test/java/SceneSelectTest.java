/*
 * Drives a new game through the scene-select villager twice. First the list holds only the town
 * chapter. The player then walks into chapter 2 and back, after which the record holds a 1 for
 * both chapters and the list offers both. Picking the second entry loads chapter 2 at its start
 * position. Both helpers use GameDriver's shared key presses, so each depends on where the
 * previous step left the player.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The scene-select villager (sel.s `i`) lists the chapters reached (record "SCENE<name>",
// one byte per chapter, set by each scene's `8 s,n` line) and loads the chosen chapter.
public class SceneSelectTest extends GameDriver {
    // Holds the key until the chapter's script has run and the game is idle again.
    static void walkToChapter(Game game, int key, int chapter) throws Exception {
        display().keyPressed(key);
        // The chapter number can already match while the new scene is still settling, so this wait
        // comes first and the idle wait second.
        waitFor(() -> game.currentChapter == chapter, "chapter " + chapter);
        display().keyReleased(key);
        // Returns only once state 11 with script state 5 holds, so the next walk does not start
        // while the scene's script is still running.
        waitFor(() -> Game.gameState == 11 && Game.scriptState == 5, "chapter " + chapter + " idle");
    }

    // Town start → down, left → fire at the villager.
    static void openSceneList(Game game) throws Exception {
        walk(DOWN);
        walk(LEFT);
        press(FIRE);
        waitState(43);
    }

    @Test
    public void listsChaptersReachedAndLoadsTheChosenOne() throws Exception {
        Game game = newGame("abc");
        openSceneList(game);
        // A new save has reached only the town, so the list has a single label.
        assertArrayEquals(new String[] {"清源村"}, game.chapterMenu.labels);
        // The right soft key closes the list and returns to state 11 before the walks.
        press(RIGHT_SOFT);
        waitState(11);
        walkToChapter(game, RIGHT, 2);
        walkToChapter(game, LEFT, 1);
        // Record 1 holds one byte per chapter. Byte 0 is chapter 1 and byte 1 is chapter 2, and
        // both are 1 after the walk there and back.
        byte[] reached = store("SCENEabc").getRecord(1);
        assertEquals(1, reached[0]);
        assertEquals(1, reached[1]);
        openSceneList(game);
        assertArrayEquals(new String[] {"清源村", "荒凉之地"}, game.chapterMenu.labels);
        // DOWN moves the selection from 清源村 to 荒凉之地, and FIRE loads it.
        press(DOWN);
        press(FIRE);
        waitFor(() -> game.currentChapter == 2 && Game.gameState == 11 && Game.scriptState == 5, "field");
        assertEquals("荒凉之地", game.placeName);
        // This is the same start, (32,128), that WalkTest sees when walking into the field.
        assertEquals(32, game.player.worldX);
        assertEquals(128, game.player.worldY);
    }
}
