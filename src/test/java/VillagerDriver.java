import javax.microedition.lcdui.Form;

// Helpers for the villager jobs (17-20): a new game in the town, walking until blocked, the
// script variables.
public class VillagerDriver extends GameDriver {
    // Main menu, 开始游戏, 新建角色, the name typed and confirmed: the town, script idle.
    static Game newGame(String name) throws Exception {
        Game game = toMainMenu();
        press(FIRE);
        waitState(104);
        press(FIRE);
        waitState(38);
        press(FIRE);
        waitFor(() -> current() instanceof Form, "the name form");
        game.nameField.setString(name);
        display().commandAction(game.confirmCommand, current());
        waitFor(() -> Game.gameState == 11 && Game.gameState2 == 5, "the town");
        return game;
    }

    // Holds an arrow key until the player stops.
    static void walk(int key) throws Exception {
        display().keyPressed(key);
        int x, y;
        do {
            x = Game.player.worldX;
            y = Game.player.worldY;
            Thread.sleep(3 * Game.frameDelay);
        } while (Game.gameState == 11 && (x != Game.player.worldX || y != Game.player.worldY));
        display().keyReleased(key);
        Thread.sleep(2 * Game.frameDelay + 20);
    }

    static int var(Game game, String name) {
        return ((Slot) game.entries.elementAt(game.indexOfVariable(name))).value;
    }

    // Text of the message box (showTextDialog) and of the message screen (showMessage).
    static String dialog(Game game) {
        return String.join("", game.wrappedLines);
    }

    static String message(Game game) {
        return String.join("", game.choices);
    }
}
