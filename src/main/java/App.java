/*
 * Starts the game: the host calls startApp on launch and again on each resume. It makes the
 * Display and the one Game only on the first call, and it shows the Game on every call. The static
 * fields let other classes reach the MIDlet and the Game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the host starts (MIDlet-1 in the manifest). It makes the one Game and shows it.
public class App extends MIDlet {
    public static Display display;
    public static App instance;
    // The running Game.
    public static Game game;
    public static boolean showSplash = true;
    public static boolean showLogo = true;

    public App() {
        // Set before the host calls startApp, so that GameText.get, shutdown and open can reach
        // the MIDlet through it.
        instance = this;
    }

    protected void startApp() {
        if (game == null) {
            display = Display.getDisplay(this);
            game = new Game();
        }
        display.setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    // Hands an address to the host (a browser, or a call).
    public static void open(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
