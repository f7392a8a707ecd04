/*
 * Goes from the main menu into 帮助信息 (state 41). Its entries lead to the scrolling help text and
 * the about text, both shown in helpView (state 102), and to the key screen (state 39); back from
 * each returns to 41.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 帮助信息 → 游戏帮助 (scrolling help text), 按键操作 (key screen), 游戏关于 (the about text).
public class HelpTest extends GameDriver {
    @Test
    public void helpTextKeyScreenAbout() throws Exception {
        Game game = toMainMenu();
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitState(41);
        press(FIRE);
        waitState(102);
        ImageGrid text = game.helpView;
        assertTrue(String.join("", text.labels).contains("游戏说明"));
        // The help text scrolls by itself, and waiting for more than one row past the start shows
        // that it keeps advancing.
        int row = text.scrollRow;
        waitFor(() -> text.scrollRow > row + 1, "the help text to scroll");
        press(RIGHT_SOFT);
        waitState(41);
        press(DOWN);
        press(FIRE);
        waitState(39);
        press(RIGHT_SOFT);
        waitState(41);
        press(DOWN);
        press(FIRE);
        waitState(102);
        // The about text is the MIDlet's "About" application property, joined from the grid's
        // labels with no separator.
        assertEquals(App.instance.getAppProperty("About"), String.join("", game.helpView.labels));
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitState(104);
    }
}
