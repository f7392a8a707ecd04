// Helpers for the villager jobs (17-20): the script variables and the texts shown.
public class VillagerDriver extends GameDriver {
    /**
     * Finds the entry's position with indexOfVariable and reads the value of the Slot stored
     * there.
     */
    static int var(Game game, String name) {
        return ((Slot) game.entries.elementAt(game.indexOfVariable(name))).value;
    }

    // Text of the message box (showTextDialog) and of the message screen (showMessage).
    static String dialog(Game game) {
        // The lines are joined with no separator, so tests compare the whole text wherever it
        // wrapped.
        return String.join("", game.wrappedLines);
    }

    static String message(Game game) {
        return String.join("", game.messageLines);
    }
}
