/*
 * Checks the role list on a fresh store, which gets the single record 默认角色. It then appends a
 * record the way a save names a role and reopens the list to see it placed above the older one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

// 开始游戏 opens the role list: 新建角色, then the saved roles newest first; an empty store
// gets 默认角色.
public class RoleListTest extends GameDriver {
    @Test
    public void newRoleThenSavedRolesNewestFirst() throws Exception {
        Game game = toMainMenu();
        toRoleList();
        assertArrayEquals(new String[] {"新建角色", "默认角色"}, game.roleMenu.labels);
        assertEquals(1, store("RLS").getNumRecords());
        press(RIGHT_SOFT);
        waitState(104);
        // A role saved later (as saveRecord names it: name and level).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF matches the readUTF the list's names are read with.
        new DataOutputStream(bytes).writeUTF("乙 5级");
        store("RLS").addRecord(bytes.toByteArray(), 0, bytes.size());
        // Reopening from the main menu reloads "RLS", with the newest record listed first.
        press(FIRE);
        waitState(38);
        assertArrayEquals(new String[] {"新建角色", "乙 5级", "默认角色"}, game.roleMenu.labels);
    }
}
