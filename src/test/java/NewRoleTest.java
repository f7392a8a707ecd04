/*
 * Opens the role list, views a seeded saved role and goes back, then submits names to the 新建角色
 * form through the confirm command. Blank and existing names leave the form current, while a fresh
 * name starts a game whose name, map, position and starting values are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// 新建角色 → name form; an empty or saved name keeps the form; a new name is written to
// "RLS" and a new game starts on the first map.
public class NewRoleTest extends GameDriver {
    @Test
    public void newNameStartsGameOnFirstMap() throws Exception {
        Game game = toMainMenu();
        toRoleList();
        // 默认角色 has a saved record; the player looks at it and goes back to the list first.
        RecordStore.openRecordStore("ROLE默认角色", true).addRecord(new byte[1], 0, 1);
        // The saved role sits second, below 新建角色; viewing it is state 50, and back returns to the
        // list, state 38.
        press(DOWN);
        press(FIRE);
        waitState(50);
        press(RIGHT_SOFT);
        waitState(38);
        press(UP);
        press(FIRE);
        Form form = (Form) current();
        assertEquals("新建角色", form.getTitle());
        TextField name = (TextField) form.get(0);
        // A name of only spaces is refused like an empty one, and 默认角色 is refused because its ROLE
        // store was created above.
        for (String kept : new String[] {"  ", "默认角色"}) {
            name.setString(kept);
            // Calls commandAction directly, the way the platform would when 确定 is pressed.
            display().commandAction(game.confirmCommand, form);
            assertSame(form, current());
        }
        name.setString("abc");
        display().commandAction(game.confirmCommand, form);
        waitState(11);
        assertSame(game, current());
        // Record 1 holds 默认角色, so the new name is appended as record 2 and written with writeUTF.
        assertEquals("abc", new DataInputStream(new ByteArrayInputStream(store("RLS").getRecord(2))).readUTF());
        assertEquals("abc", game.recordSuffix);
        assertEquals("/1.s", game.currentLabel);
        assertEquals(160, game.player.worldX);
        assertEquals(128, game.player.worldY);
        assertEquals(21, game.inventorySize);
        assertEquals(100, game.levelStartExp);
    }
}
