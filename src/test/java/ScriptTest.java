/*
 * Feeds hand-written lines to the game's own runScript and checks the variables they leave. run
 * swaps in a pack that answers every entry with the given text, then puts the real pack back. One
 * game serves the whole class, so each test declares names of its own.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules of the script line language (Game.executeLine), run by the game's own runScript:
// parseScript splits the text on '\r' and drainQueue executes the lines in turn.
public class ScriptTest extends GameDriver {
    static Game game;

    @BeforeClass
    public static void inTheTown() throws Exception {
        game = newGame("script");
    }

    // Runs the lines as the game runs /var.s, from a pack that holds only this script.
    static void run(String... lines) {
        // Every line, the last included, ends in "\r\n" as in a script file.
        final String text = String.join("\r\n", lines) + "\r\n";
        Tileset pack = Game.localPack;
        // indexOf always answers 0 and loadText always answers this text, so whatever entry
        // runScript asks for, it gets these lines.
        Game.localPack = new Tileset("/test", false) {
            public int indexOf(String entry) {
                return 0;
            }

            public String loadText(String entry) {
                return text;
            }
        };
        try {
            game.runScript();
        } finally {
            // Restored in finally, so even a line that throws leaves the real pack for later
            // tests.
            Game.localPack = pack;
        }
    }

    void check(String name, int value) {
        // The name is the assertion message, so a failure says which variable was wrong.
        assertEquals(name, value, game.getValue(name));
    }

    @Test
    public void variablesAreDeclaredAndAssigned() throws Exception {
        run("7 a,6", "7 b,4", "7 zero,0", "7 Sum,0", "7 dif,0", "7 pro,0", "7 quo,0", "7 rem,0", "7 lit,0",
                "7 cp,0", "7 mix,0", "7 div0,5", "7 mod0,5",
                "l sum=a+b", "l dif=a-b", "l pro=a*b", "l quo=a/b", "l rem=a%b", "l lit=7", "l cp=a",
                "l mix=zero+3", "l div0=a/zero", "l mod0=a%zero");
        // Declared as "Sum" and read here as "sum".
        check("sum", 10); // names are case-insensitive
        check("dif", 2);
        check("pro", 24);
        // Integer division: 6/4 is 1 and 6%4 is 2.
        check("quo", 1);
        check("rem", 2);
        check("lit", 7);
        check("cp", 6);
        check("mix", 3); // an operand that reads 0 is taken as a number
        check("div0", 0); // division by zero gives 0
        check("mod0", 0); // and so does modulo by zero
    }

    @Test
    public void aKeyIsUsedUpAndItsSlotFreed() throws Exception {
        // Every slot is emptied first, so slot 2 holds the only item and must read -1 after "k".
        Arrays.fill(Game.bagItemIds, (byte) -1);
        Game.bagItemIds[2] = 39;
        run("k");
        assertEquals(-1, Game.bagItemIds[2]);
    }

    @Test
    public void aFalseConditionSkipsToTheNextA() throws Exception {
        // Each true condition adds its own power of ten to hit, so 1111111 shows all seven ran
        // exactly once. Each false branch sets miss to a different nonzero value. "!" tests
        // inequality. "@money=300" holds only if the game's money is 300 at this point.
        run("7 x,3", "7 hit,0", "7 miss,0",
                "9 x<4", "l hit=hit+1", "a",
                "9 x=3", "l hit=hit+10", "a",
                "9 x>2", "l hit=hit+100", "a",
                "9 x!2", "l hit=hit+1000", "a",
                "9 @money=300", "l hit=hit+10000", "a",
                "9 @level=0", "l hit=hit+100000", "a",
                "9 @opendoor=0", "l hit=hit+1000000", "a",
                "9 x>3", "l miss=1", "a",
                "9 x!3", "l miss=2", "a",
                "9 x", "l miss=3", "a", // no operator: false
                "9 x=4", "l miss=4", "l x=9");
        check("hit", 1111111);
        check("miss", 0);
        check("x", 3); // no "a" after a false condition: the rest is skipped
    }

    @Test
    public void labelsDoNothingAndSemicolonEndsTheScript() throws Exception {
        // "l z=9:" and "begin:" end in a colon, so neither assigns anything. z goes from 5 to 6,
        // and ";" stops the script before "l z=0".
        run("7 z,5", "l z=9:", "begin:", "l z=z+1", ";", "l z=0");
        check("z", 6);
    }
}
