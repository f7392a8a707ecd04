/*
 * Starts the stub interaction server as a child JVM on the manifest's Interaction-Port and waits
 * until a TCP connect succeeds. It then buys once with billing answered yes, so the purchase log
 * holds one entry, and opens the Hud from both menus to check the rows it shows for that log. The
 * finally block stops the server even when an assertion fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.Socket;
import java.util.jar.Manifest;

import org.junit.Test;

// 玩家互动 (game menu) and 互动 (icon bar) open the Hud, which shows the page the
// interaction server (stubs/InteractionServer.java, at the manifest's Interaction-Port) makes from
// this role's purchase log; up/down scroll, fire follows a link, back closes.
public class InteractionTest extends GameDriver {
    @Test
    public void hudShowsThePageMadeFromThePurchaseLog() throws Exception {
        String port = new Manifest(new FileInputStream("src/main/manifest/MANIFEST.MF")).getMainAttributes()
                .getValue("Interaction-Port");
        // Runs the single source file directly with the same JDK's java launcher, and inheritIO
        // sends the server's output to the test's console.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/InteractionServer.java", port).inheritIO().start();
        try {
            Game game = newGame("abc");
            // Polls by opening and closing a socket; the server counts as ready once a connection
            // is accepted.
            waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }, "the interaction server");
            // Billing answers yes only around this purchase and is set back to no afterwards, so
            // no later press can buy.
            SmsBilling.answerForTest(true);
            press(57);
            press(DOWN);
            press(FIRE);
            press(FIRE);
            SmsBilling.answerForTest(false);
            // The purchase adds its amount and a comma to the event log, which the Hud's request
            // carries as bs=100, checked below.
            assertEquals("100,", GameText.eventLog);
            toMap();

            press(LEFT_SOFT);
            press(DOWN);
            press(FIRE);
            Hud hud = game.hud;
            waitFor(() -> hud.screenState == 1, "the page");
            // screenState 1 marks a loaded page; row 3, 返回, is the link followed below.
            assertArrayEquals(new Object[] {"玩家互动", "购买记录: 100", "共1条记录", "返回", ""}, hud.rows.toArray());
            press(DOWN, 3);
            press(UP);
            // Three DOWNs from row 0 and one UP leave row 2 selected.
            assertEquals(2, hud.selected);
            press(DOWN);
            press(FIRE);
            waitFor(() -> hud.screenState == 1 && hud.selected == 0, "the link's page");
            assertTrue(hud.url.endsWith("/i.asp?bs=100,"));
            press(RIGHT_SOFT);
            // Back closes the Hud (screenState 4) and returns to the game menu it was opened from,
            // state 18.
            assertEquals(4, hud.screenState);
            assertState(18);

            press(RIGHT_SOFT);
            press(RIGHT_SOFT);
            press(LEFT);
            press(FIRE);
            // Opening from the icon bar builds a new Hud instead of reusing the closed one.
            assertNotSame(hud, game.hud);
            waitFor(() -> game.hud.screenState == 1, "the page from 互动");
            assertEquals("购买记录: 100", game.hud.rows.elementAt(1));
        } finally {
            server.destroy();
        }
    }
}
