/*
 * Shares one Game across all tests, created once in startInTown and put back on the map by toMap
 * before every test. open reaches a bar page by counting RIGHT presses from the first icon. Tests
 * write Game's static bag, equipment and pet fields directly, so each test seeds with bag the
 * state it needs instead of relying on an earlier test. Flags a test changes on the shared game
 * are reset before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The icon bar (right soft key, state 16) and its pages 人物, 装备, 技能, 灵兽, 帮助; then the
// rules for bag room and sorting with #. One new game is shared; every test starts on the map.
public class IconBarTest extends GameDriver {
    static Game game;

    @BeforeClass
    public static void startInTown() throws Exception {
        game = newGame("icon");
    }

    @Before
    public void backToMap() throws Exception {
        toMap();
    }

    // Opens icon `icon` of the bar (0 人物 … 4 帮助) and waits for its page.
    static void open(int icon, int state) throws Exception {
        // The RIGHT presses count from the first icon, so the bar must open on icon 0 for `icon`
        // to land on the right page.
        press(RIGHT_SOFT);
        waitState(16);
        press(RIGHT, icon);
        press(FIRE);
        waitState(state);
    }

    // The bag holds these items (tier 0) and nothing else.
    static void bag(int... ids) {
        // -1 marks an empty slot, so every slot past ids.length is cleared; more ids than the bag
        // array holds would throw ArrayIndexOutOfBoundsException.
        Arrays.fill(Game.bagItemIds, (byte) -1);
        Arrays.fill(Game.bagItemTiers, (byte) 0);
        for (int i = 0; i < ids.length; i++)
            Game.bagItemIds[i] = (byte) ids[i];
    }

    static String message() {
        return game.messageDialog.labels[0];
    }

    // The grid under every menu: with rows to spare, up or left from the first cell wraps to the
    // last row and keeps the view on the grid, for labels and for images.
    @Test
    public void wrapFromTheFirstCellStaysOnTheGrid() throws Exception {
        // ImageGrid.focused is static and the grids built here can change it, so it is saved and
        // then restored after the loop for the tests that follow.
        ImageGrid focused = ImageGrid.focused;
        // Both grids hold three items, one as labels and one as three null images, so index 2 is
        // the last cell in each.
        for (ImageGrid grid : new ImageGrid[] {new ImageGrid(null, new String[] {"a", "b", "c"}, 0, 0, 4, 2, 30),
                new ImageGrid(new Image[3], 0, 0, 4, 2)}) {
            grid.handleKey(UP);
            assertEquals(2, grid.selected);
            assertEquals(0, grid.scrollRow);
            // Puts the selection back on the first cell so LEFT starts from the same place UP did.
            grid.resetSelection();
            grid.handleKey(LEFT);
            assertEquals(2, grid.selected);
            assertEquals(0, grid.scrollRow);
        }
        ImageGrid.focused = focused;
    }

    @Test
    public void statusPagePointsRaiseAttributes() throws Exception {
        // Two points cover the raises on 力量 and 敏捷, so the third press has nothing to spend.
        game.player.attributePoints = 2;
        int strength = game.player.strength, defence = game.player.defense;
        open(0, 17);
        press(LEFT_SOFT); // to the attribute list
        press(FIRE); // 力量
        press(DOWN);
        press(FIRE); // 敏捷: 防御 +2
        press(FIRE); // no points left
        assertEquals(strength + 1, game.player.strength);
        assertEquals(defence + 2, game.player.defense);
        // The attribute list shows each row as name, " - ", value.
        assertEquals("敏捷 - " + game.player.agility, game.attributeList.labels[1]);
        // Label 9 of the status list reports the points left.
        assertEquals("剩余点数:0", game.statusList.labels[9]);
        press(RIGHT_SOFT);
        waitState(16);
    }

    @Test
    public void bagUseEquipDiscardUnequip() throws Exception {
        bag(0, 6, 40, 7); // 小还丹, 铜剑, soul-bound 神剑, 银剑
        // HP 100 leaves room for the 50 that 小还丹 restores, checked below as 150.
        game.player.hp = 100;
        int attack = game.player.attack;
        open(1, 24);
        press(FIRE);
        assertArrayEquals(new String[] {"使用", "丢弃"}, game.actionMenu.labels);
        press(FIRE); // 使用 小还丹
        assertEquals(150, game.player.hp);
        press(RIGHT);
        // The first FIRE opens the action menu and the second picks 使用, which for 铜剑 puts it in
        // equipment slot 0 and adds 5 attack.
        press(FIRE, 2); // 使用 = equip 铜剑
        assertEquals(6, Game.equipIds[0]);
        assertEquals(attack + 5, game.player.attack);
        press(RIGHT);
        press(FIRE);
        press(DOWN);
        press(FIRE); // 丢弃 神剑
        assertEquals("此装备与灵魂绑定，不可丢弃！", message());
        // After the refusal the message closes back into the bag, state 24.
        waitState(24);
        press(DOWN);
        press(LEFT, 2); // 银剑, second row
        press(FIRE);
        press(DOWN);
        press(FIRE); // 丢弃
        // Among the first four slots only 神剑 is left: 小还丹 was used up, 铜剑 moved into the equipment
        // and 银剑 was discarded.
        assertArrayEquals(new byte[] {-1, -1, 40, -1}, Arrays.copyOf(Game.bagItemIds, 4));
        press(LEFT); // to the equipment
        press(FIRE);
        assertArrayEquals(new String[] {"卸下", "丢弃"}, game.actionMenu.labels);
        press(FIRE); // 卸下
        assertEquals(-1, Game.equipIds[0]);
        // Unequipping puts 铜剑 into bag slot 0, which the used 小还丹 left free, and takes its 5
        // attack off again.
        assertEquals(6, Game.bagItemIds[0]);
        assertEquals(attack, game.player.attack);
    }

    @Test
    public void skillUpgradeSpendsPointUnpaidBuyNothing() throws Exception {
        game.player.skillPoints = 1;
        int level = game.skillLevels[0];
        open(2, 28);
        press(FIRE); // detail of 生生不息
        assertEquals("可以升级", game.skillDetailMenu.labels[0]);
        // The upgrade spends the only skill point; the next FIRE shows the paid offer in its
        // place.
        press(FIRE);
        assertEquals(level + 1, game.skillLevels[0]);
        assertEquals(0, game.player.skillPoints);
        press(FIRE);
        assertEquals("信息费2元/次获得3个", game.skillDetailMenu.labels[1]);
        // No billing answer of yes is set here, so the purchase fails: no points, no level change
        // and an empty GameText.eventLog.
        press(FIRE); // unpaid
        assertEquals(0, game.player.skillPoints);
        assertEquals(level + 1, game.skillLevels[0]);
        assertEquals("", GameText.eventLog);
        press(RIGHT_SOFT, 2);
        waitState(16);
    }

    @Test
    public void petsUnpaidOfferThenReviveWithStone() throws Exception {
        open(3, 98);
        press(DOWN);
        press(FIRE); // 彩翼凤凰: offer
        assertState(96);
        press(FIRE); // unpaid
        assertState(98);
        assertEquals(false, Game.guardPetOwned);
        assertEquals("", GameText.eventLog);
        Game.attackPetOwned = true; // 金翅大鹏 owned, and dead
        Game.attackPetDead = true;
        // Item 35 is what the revive uses up: slot 0 is empty afterwards.
        bag(35);
        press(UP);
        press(FIRE);
        assertState(97);
        press(FIRE); // revive
        assertEquals("已复活!", message());
        assertEquals(false, Game.attackPetDead);
        assertEquals(-1, Game.bagItemIds[0]);
        waitState(98);
        press(RIGHT_SOFT);
        waitState(16);
        // Clears the shared static flag so later tests that open the pet page find no pet owned.
        Game.attackPetOwned = false;
    }

    @Test
    public void helpPage() throws Exception {
        open(4, 39);
        press(RIGHT_SOFT);
        waitState(16);
        // Backing out of the help page hands the focus back to the bar's popup grid.
        assertSame(game.popupMenu, ImageGrid.focused);
    }

    // Rule: an item leaves the equipment only for a free bag slot; equipping swaps in place.
    @Test
    public void bagRoom() throws Exception {
        bag(6, 7);
        // Filling every later slot with item 0 means equipping 铜剑 from slot 0 leaves exactly one
        // free slot, which the next line then fills.
        for (int i = 2; i < Game.bagItemIds.length; i++)
            Game.bagItemIds[i] = 0;
        open(1, 24);
        press(FIRE, 2); // equip 铜剑
        Game.bagItemIds[0] = 0; // full again
        press(RIGHT);
        press(FIRE, 2); // equip 银剑: 铜剑 takes its slot
        assertEquals(7, Game.equipIds[0]);
        assertEquals(6, Game.bagItemIds[1]);
        press(LEFT, 2);
        // Two LEFTs from 银剑's old slot 1 move onto the equipment, and two FIREs choose 卸下.
        press(FIRE, 2); // 卸下 with a full bag
        assertEquals("物品箱已满", message());
        // The refused unequip leaves 银剑 where it was.
        assertEquals(7, Game.equipIds[0]);
    }

    // Rule: # sorts the bag by item id, empty slots last, each item keeping its tier and icon.
    @Test
    public void sortWithPound() throws Exception {
        // Slots 0 and 3 start empty, 7 carries tier 2 and 6 carries tier 1, so after sorting the
        // tiers read 0, 1, 2 in id order.
        bag(-1, 7, 0, -1, 6);
        Game.bagItemTiers[1] = 2;
        Game.bagItemTiers[4] = 1;
        open(1, 24);
        press(POUND);
        assertArrayEquals(new byte[] {0, 6, 7, -1, -1}, Arrays.copyOf(Game.bagItemIds, 5));
        assertArrayEquals(new byte[] {0, 1, 2, 0, 0}, Arrays.copyOf(Game.bagItemTiers, 5));
        // The grid's images follow the sorted ids through itemImages, and empty slots get null.
        assertSame(game.itemImages[7], game.bagMenu.images[2]);
        assertEquals(null, game.bagMenu.images[3]);
    }
}
