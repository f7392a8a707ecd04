/*
 * Walks to the elder, waits for the first record in "ROLEabc" and copies its bytes, then moves
 * away and saves again through 保存退出. It writes the elder's bytes back over record 1 and loads the
 * role, checking the position, the bag and script variable g as the elder's save left them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;


import org.junit.Test;

// The elder's `G 11` saves the role; 进入游戏 brings it back as that save left it.
public class SaveLoadTest extends GameDriver {
    @Test
    public void eldersSaveComesBack() throws Exception {
        Game game = newGame("abc");
        hold(RIGHT, 2500);
        hold(UP, 1200);
        press(FIRE);
        waitFor(() -> store("ROLEabc") != null && store("ROLEabc").getNumRecords() == 1, "the elder's save");
        byte[] elders = store("ROLEabc").getRecord(1);
        hold(DOWN, 500);
        // The phone is switched off after the elder's save: 保存退出 only takes us back to the list.
        saveAndQuit();
        // Overwriting record 1 throws away the later save, so the load can only read the elder's
        // record.
        store("ROLEabc").setRecord(1, elders, 0, elders.length);
        toRoleList();
        enterNewestRole();
        // scriptState 5 marks the script run by the load as finished, so the values below are
        // settled.
        waitFor(() -> game.scriptState == 5, "the script to finish");
        assertEquals(286, game.player.worldX);
        assertEquals(80, game.player.worldY);
        assertArrayEquals(new byte[] {0, 2, 5, 36, 39, -1}, Arrays.copyOf(game.bagItemIds, 6));
        assertEquals(1, ((Slot) Game.entries.elementAt(game.indexOfVariable("g"))).value);
    }
}
