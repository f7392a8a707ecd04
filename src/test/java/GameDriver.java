/*
 * The test base class. start runs the MIDlet inside MicroEmulator's headless host with the game's
 * manifest as its properties. The helpers send key events through the emulated display, sleep
 * while the game loop acts, and poll static game state until the wanted state shows. Tests read
 * App.game and Game's static fields directly, so the game and the test share one class loader.
 * Each navigation helper expects the screen the helper before it leaves; for example, newGame runs
 * toMainMenu, then toRoleList, then fills the name form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts the MIDlet as the host does (MicroEmulator, headless, in this JVM) and presses keys as a
// player does. Each test class runs in a JVM of its own (see the pom), so every test starts anew.
public class GameDriver {
    /**
     * The action codes equal what Screen.mapKey returns, and mapKey passes negative codes through,
     * so tests can send them as raw key codes. STAR and POUND are the Canvas codes for * and #.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    static {
        // Set in a static block so it is in place before any AWT class loads, since the headless
        // host and screenshot use AWT without a screen.
        System.setProperty("java.awt.headless", "true");
    }

    // Starts the MIDlet with the game's settings and waits for the sound prompt (state 80).
    public static Game start() throws Exception {
        // The manifest supplies the properties GameText reads. Record stores live in memory, so
        // each JVM starts with no saved roles.
        Headless.main(new String[] {"--propertiesjad", "src/main/manifest/MANIFEST.MF", "--rms", "memory",
                "--appclassloader", "system", "App"});
        waitState(80);
        return App.game;
    }

    // Start, sound off, main menu.
    public static Game toMainMenu() throws Exception {
        Game game = start();
        // The right soft key at the sound prompt turns sound off.
        press(RIGHT_SOFT);
        waitState(101);
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    // One key press and release, then two frames for the game loop to handle it.
    public static void press(int key) throws Exception {
        display().keyPressed(key);
        // Two frames plus 20 ms after each edge give the game loop time to see the press and then
        // the release separately.
        Thread.sleep(2 * Game.frameDelay + 20);
        display().keyReleased(key);
        Thread.sleep(2 * Game.frameDelay + 20);
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++)
            press(key);
    }

    // Holds a key down for ms milliseconds (walking).
    public static void hold(int key, int ms) throws Exception {
        display().keyPressed(key);
        // Unlike press, the key stays down for the full ms, so the game sees it held over many
        // frames.
        Thread.sleep(ms);
        display().keyReleased(key);
        Thread.sleep(2 * Game.frameDelay + 20);
    }

    public static void waitState(int state) throws Exception {
        waitFor(() -> Game.gameState == state, "gameState " + state);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check, String what) throws Exception {
        // 200 checks 50 ms apart give about ten seconds before the test fails with the current
        // gameState in its message.
        for (int i = 0; i < 200; i++) {
            if (check.ok())
                return;
            Thread.sleep(50);
        }
        fail("waited for " + what + ", gameState is " + Game.gameState);
    }

    public static void assertState(int state) {
        assertEquals(state, Game.gameState);
    }

    // The record store's record ids and their texts (as the game writes them with writeUTF or as
    // bytes), or null where the store does not exist.
    public static RecordStore store(String name) {
        try {
            // false means open only, never create: a missing store throws, and this turns the
            // throw into null.
            return RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
    }

    // What the player sees, for looking at while a test is written: a PNG of the screen.
    public static void screenshot(String path) throws Exception {
        // Paints into an off-screen image the size of the screen, then takes the emulator's AWT
        // image behind it to write the PNG.
        Image image = Image.createImage(Screen.screenWidth, Screen.screenHeight);
        Graphics g = image.getGraphics();
        App.game.paint(g);
        BufferedImage shot = (BufferedImage) ((J2SEMutableImage) image).getImage();
        ImageIO.write(shot, "png", new File(path));
    }

    // Main menu, 开始游戏: the role list (state 38).
    public static void toRoleList() throws Exception {
        press(FIRE);
        waitState(104);
        press(FIRE);
        waitState(38);
    }

    // The game menu's 保存退出: the role is saved and the main menu shows (state 101).
    public static void saveAndQuit() throws Exception {
        press(LEFT_SOFT);
        waitState(18);
        press(UP);
        press(FIRE);
        waitState(101);
    }

    // Role list, the newest saved role, 进入游戏: its game (state 11).
    public static void enterNewestRole() throws Exception {
        press(DOWN);
        press(FIRE);
        waitState(50);
        press(FIRE);
        waitState(11);
    }

    // Main menu, 开始游戏, 新建角色, the name typed and confirmed: a new game, the player in the town
    // with the start script run (state 11, script idle).
    public static Game newGame(String name) throws Exception {
        Game game = toMainMenu();
        toRoleList();
        press(FIRE);
        waitFor(() -> current() instanceof javax.microedition.lcdui.Form, "the name form");
        // The name is set on the field and the confirm command fired directly, instead of typing
        // the name key by key.
        game.nameField.setString(name);
        display().commandAction(game.confirmCommand, current());
        waitFor(() -> Game.gameState == 11 && Game.scriptState == 5, "the town");
        return game;
    }

    // Holds an arrow key until the player stops (blocked) or leaves the map screen.
    public static void walk(int key) throws Exception {
        display().keyPressed(key);
        int x, y;
        // The position is sampled every three frames. The loop ends when it has not changed over
        // that time, or when the map screen is left, for example through an exit.
        do {
            x = Game.player.worldX;
            y = Game.player.worldY;
            Thread.sleep(3 * Game.frameDelay);
        } while (Game.gameState == 11 && (x != Game.player.worldX || y != Game.player.worldY));
        display().keyReleased(key);
        Thread.sleep(2 * Game.frameDelay + 20);
    }

    // Back (right soft key) through dialogs and menus to the map (state 11).
    public static void toMap() throws Exception {
        // At most six presses; if the map still does not show, assertState then fails the test.
        for (int i = 0; i < 6 && Game.gameState != 11; i++)
            press(RIGHT_SOFT);
        assertState(11);
    }
}
