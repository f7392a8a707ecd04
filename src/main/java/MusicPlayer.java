/*
 * Wraps one MIDP Player. A failure while loading leaves the player null, and every later failure
 * is caught, so a missing tune or sound device only means silence.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays one tune from the jar (/bg.mid). Where there is no sound device, nothing plays and the
// game goes on.
public class MusicPlayer {
    Player player;

    public MusicPlayer(String name, String type) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(name), type);
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    // loop: play again and again until stop().
    public void play(boolean loop) {
        try {
            // Stopping first lets play restart a tune that is already running. A loop count of -1
            // means the tune repeats without end.
            player.stop();
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }
}
