/*
 * Talks to the elder twice. The first run of elder.s shows its line and fills bag slots 0-4 with
 * five gifts. It also sets g to 1, writes -3 into layer 0 at (10,0) and saves a ROLE record. The
 * second run finds g set, shows the other line and gives nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

// Fire beside the elder runs elder.s: dialog, gifts, a variable set and tested, a tile
// changed, the role saved; the second talk takes the other branch.
public class TalkTest extends GameDriver {
    @Test
    public void theElderGivesOnceThenOnlyTalks() throws Exception {
        Game game = newGame("talker");
        walk(RIGHT);
        walk(UP); // beside the elder at tile (18,4), facing him
        // No role record exists before the talk, so the one read later was written by the script.
        assertNull(store("ROLEtalker"));
        press(FIRE);
        waitState(14);
        assertEquals("村长:送你些东西", game.messageDialog.labels[0]);
        waitFor(() -> Game.gameState == 11 && Game.scriptState == 5, "the end of the script");
        byte[] gifts = {0, 2, 5, 36, 39, -1};
        // Only six slots are compared, and the trailing -1 shows no sixth gift.
        assertArrayEquals(gifts, Arrays.copyOf(Game.bagItemIds, 6));
        assertEquals(1, game.getValue("g"));
        assertEquals(-3, game.getMapByte(10, 0)); // tile (10,0), layer 0
        // The record is a short count of variables followed by one int per variable, in the order
        // s, op, ch, g, gm.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store("ROLEtalker").getRecord(1)));
        assertEquals(5, saved.readShort()); // the variables s, op, ch, g, gm
        assertEquals(1, saved.readInt());
        // op and ch are read past unchecked.
        saved.readInt();
        saved.readInt();
        assertEquals(1, saved.readInt()); // g

        press(FIRE);
        waitState(14);
        assertEquals("村长:常来存档", game.messageDialog.labels[0]);
        waitFor(() -> Game.gameState == 11 && Game.scriptState == 5, "the end of the script");
        // The unchanged bag shows the second talk took the branch without gifts.
        assertArrayEquals(gifts, Arrays.copyOf(Game.bagItemIds, 6));
    }
}
