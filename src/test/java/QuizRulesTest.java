/*
 * Reaches the first quiz question, opens and cancels the letter list, then reopens it and confirms
 * the first letter. It then types 8 at the second question, checking op 0 both times and an
 * unchanged 小还丹 count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Quiz rules: 取消 closes the letter list and leaves the question up; a wrong letter or a
// wrong typed answer sets op 0, so quiz.s says 答错了 and gives nothing.
public class QuizRulesTest extends GameDriver {
    @Test
    public void cancelThenWrongAnswers() throws Exception {
        Game game = QuizTest.toQuiz();
        press(FIRE);
        // UP from A wraps to 取消.
        press(UP);
        press(FIRE);
        assertNull(game.eventDialog);
        assertState(68);
        press(FIRE);
        press(FIRE);
        QuizTest.waitText(game, "答错了");
        assertEquals(0, QuizTest.op(game));
        // Item 0 is the 小还丹 a right answer gives, so its count must not change after the wrong
        // typed answer.
        int potions = QuizTest.count(game, 0);
        QuizTest.typeAnswer(game, "8");
        QuizTest.waitText(game, "答错了");
        assertEquals(0, QuizTest.op(game));
        waitState(11);
        assertEquals(potions, QuizTest.count(game, 0));
    }
}
