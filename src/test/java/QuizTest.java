/*
 * Holds helpers shared with QuizRulesTest: toQuiz walks a new game to the question, typeAnswer
 * fills and confirms the answer form, waitText waits on the message dialog, op reads the script
 * variable and count tallies bag slots. The test picks B and checks op 1, then resets op to 0 so
 * that a right typed answer has to set it again, and checks that 7 earns one 小还丹.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// The quiz villager runs quiz.s: a question answered by choosing a letter, then one answered
// by typing in a form; each sets the script variable op to 1 (right) or 0 (wrong).
public class QuizTest extends GameDriver {
    // Town start → right, down → fire at the quiz villager: the first question (state 68).
    static Game toQuiz() throws Exception {
        Game game = newGame("abc");
        walk(RIGHT);
        walk(DOWN);
        press(FIRE);
        waitState(68);
        return game;
    }

    // At the second question: fire shows 答题, fire opens the form; type the answer, press 确定.
    static void typeAnswer(Game game, String answer) throws Exception {
        waitState(68);
        press(FIRE);
        press(FIRE);
        // The test polls current() until the form is shown before touching its text field.
        waitFor(() -> current() instanceof Form, "answer form");
        ((TextField) ((Form) current()).get(0)).setString(answer);
        // Submits with the game's answerOkCommand, as the platform would when 确定 is pressed.
        display().commandAction(game.answerOkCommand, current());
    }

    static void waitText(Game game, String text) throws Exception {
        // Checks for null first, since the dialog may not exist yet while polling.
        waitFor(() -> game.messageDialog != null && text.equals(game.messageDialog.labels[0]), text);
    }

    static int op(Game game) {
        return game.getValue("op");
    }

    static int count(Game game, int itemId) {
        int n = 0;
        // Each slot that holds itemId counts once.
        for (byte id : game.bagItemIds)
            if (id == itemId)
                n++;
        return n;
    }

    @Test
    public void chooseThenTypeTheAnswer() throws Exception {
        Game game = toQuiz();
        press(FIRE);
        assertArrayEquals(new String[] {"A", "B", "C", "取消"}, game.eventDialog.labels);
        press(DOWN);
        press(FIRE);
        waitText(game, "答对了");
        assertEquals(1, op(game));
        ((Slot) game.entries.elementAt(game.indexOfVariable("op"))).value = 0;
        int potions = count(game, 0);
        typeAnswer(game, "7");
        waitText(game, "得到:小还丹");
        assertEquals(1, op(game));
        assertEquals(potions + 1, count(game, 0));
        waitState(11);
        // scriptState 5 marks the quiz script as finished.
        waitFor(() -> Game.scriptState == 5, "script done");
    }
}
