/*
 * Snapshots into one string every Unit field named in PLAYER and every Game field named in GAME,
 * read by reflection, plus all script variables and the purchase log. The test gives each field a
 * distinctive value, saves and quits, and scrambles what startGame(true) does not reset. It then
 * reloads the newest role and compares the two snapshots. A saved field only counts if its name is
 * in one of the lists.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;


import org.junit.Test;

// The role record rule: what saveRecord writes, startGame(true) reads back, field for field.
public class RoleRecordTest extends GameDriver {
    /**
     * Names must match fields declared in Unit exactly; getDeclaredField throws
     * NoSuchFieldException for a renamed one.
     */
    static final String[] PLAYER = {"level", "experience", "money", "hp", "maxHp", "mana", "maxMana",
            "attack", "defense", "worldX", "worldY", "posX", "posY", "facing", "stamina", "maxStamina", "attributePoints",
            "skillPoints", "strength", "agility", "vitality", "spirit", "hitRate", "label"};
    /**
     * Mixes static and instance fields of Game; Field.get ignores its object argument for static
     * fields, so one call reads both kinds.
     */
    static final String[] GAME = {"cameraX", "cameraY", "levelStartExp", "returnPointState",
            "savedAttackMode", "skillLevels", "skillBoosts", "inventorySize", "bagItemIds", "bagItemTiers",
            "equipIds", "equipLevels", "currentMap", "currentLabel", "returnPointCol", "returnPointRow",
            "returnPointMap", "returnPointScene", "active", "minimapUnlocked", "attackPetOwned",
            "guardPetOwned", "attackPetDead", "guardPetDead", "voucherCount", "jobChanged"};

    // Each field's name and value, and the script variables and purchase log.
    static String record(Game game) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String f : PLAYER)
            b.append(f).append('=').append(value(Unit.class.getDeclaredField(f), game.player)).append('\n');
        for (String f : GAME)
            b.append(f).append('=').append(value(Game.class.getDeclaredField(f), game)).append('\n');
        // Game.entries is static, and each Slot's name and value are listed in order.
        for (Object s : Game.entries)
            b.append(((Slot) s).name).append('=').append(((Slot) s).value).append('\n');
        return b.append("log=").append(GameText.eventLog).toString();
    }

    static String value(Field f, Object o) throws Exception {
        // setAccessible allows private fields to be read.
        f.setAccessible(true);
        // Wrapping the value in an array makes deepToString print arrays by content and other
        // values through toString, so that a byte[] {1, 2} prints as [[1, 2]] and an int 5 as [5].
        return Arrays.deepToString(new Object[] {f.get(o)});
    }

    @Test
    public void savedRoleComesBackFieldForField() throws Exception {
        Game game = newGame("abc");
        // Moves the player so that the saved position differs from the map's starting point.
        hold(RIGHT, 500);
        hold(DOWN, 300);
        // Pools full (hp, 法力, 体力), so nothing regenerates between this and the save.
        Unit p = game.player;
        // Values differ from field to field where they can, so two fields swapped in the record do
        // not compare equal by chance.
        p.level = 12; p.experience = 3456; p.money = 789; p.hp = 321; p.maxHp = 321; p.mana = 222;
        p.maxMana = 222; p.attack = 45; p.defense = 23; p.stamina = 99; p.maxStamina = 99; p.attributePoints = 7;
        p.skillPoints = 11; p.strength = 3; p.agility = 4; p.vitality = 5; p.spirit = 6; p.hitRate = 81;
        game.levelStartExp = 5555;
        game.savedAttackMode = 3;
        game.skillLevels[3] = 2;
        game.skillBoosts[3] = 9;
        game.bagItemIds[0] = 0; game.bagItemTiers[0] = 3;
        game.bagItemIds[1] = 36;
        game.bagItemIds[2] = 39;
        game.equipIds[0] = 6; game.equipLevels[0] = 2;
        game.equipIds[1] = 10; game.equipLevels[1] = 1;
        game.active = true; game.minimapUnlocked = true; Game.attackPetOwned = true; Game.guardPetOwned = true;
        Game.attackPetDead = false; Game.guardPetDead = false; Game.jobChanged = true;
        game.voucherCount = 42;
        game.returnPointMap = new String("村口".getBytes()); // as the platform's charset holds it
        GameText.eventLog = "A1B2";
        // Variable 0 (s, the chapter) is set again by the chapter script the load runs.
        for (int i = 1; i < Game.entries.size(); i++)
            ((Slot) Game.entries.elementAt(i)).value = 10 + i;
        // Snapshot taken before the save; the same fields are read again after the reload.
        String saved = record(game);

        saveAndQuit();
        // What startGame(true) does not reset must come from the record, not from memory.
        game.active = false; game.minimapUnlocked = false; Game.attackPetOwned = false; Game.guardPetOwned = false;
        Game.attackPetDead = true; Game.guardPetDead = true; Game.jobChanged = false;
        game.voucherCount = 0;
        GameText.eventLog = "";
        toRoleList();
        enterNewestRole();
        // A fixed pause lets the load and the chapter script settle before the second snapshot.
        Thread.sleep(500);
        assertEquals(saved, record(game));
    }
}
