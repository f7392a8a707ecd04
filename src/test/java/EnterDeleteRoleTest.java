/*
 * Saves a role after a walk, enters it again and checks that the position came back. It then saves
 * again, deletes the role, and checks the role list and the three record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;

// A saved role → 进入游戏 brings the player back where they left; 删除角色 removes the name
// from "RLS" and the stores "ROLE<name>" and "SCENE<name>".
public class EnterDeleteRoleTest extends GameDriver {
    static void saveAndPickAbc(Game game) throws Exception {
        saveAndQuit();
        toRoleList();
        assertArrayEquals(new String[] {"新建角色", "abc 0级", "默认角色"}, game.roleMenu.labels);
        // abc is the row just under 新建角色.
        press(DOWN);
        press(FIRE);
        waitState(50);
        assertArrayEquals(new String[] {"进入游戏", "删除角色"}, game.roleActionMenu.labels);
    }

    @Test
    public void enterThenDeleteSavedRole() throws Exception {
        Game game = newGame("abc");
        hold(RIGHT, 500);
        int x = game.player.worldX;
        saveAndPickAbc(game);
        press(FIRE);
        waitState(11);
        waitFor(() -> game.scriptState == 5, "the script to finish");
        assertEquals(x, game.player.worldX);
        assertEquals(128, game.player.worldY);
        saveAndPickAbc(game);
        press(DOWN);
        press(FIRE);
        waitState(38);
        assertArrayEquals(new String[] {"新建角色", "默认角色"}, game.roleMenu.labels);
        assertEquals(1, store("RLS").getNumRecords());
        // store gives null for a store that no longer exists.
        assertNull(store("ROLEabc"));
        assertNull(store("SCENEabc"));
    }
}
