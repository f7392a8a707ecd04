/*
 * The base canvas. It switches to full screen, records the size for static use and gives shared
 * helpers: a key mapper that folds arrow and fire keys into fixed negative codes, a frame cutter
 * for sprite sheets, a region draw and a music stop. The static font and random are shared by the
 * whole game, and tests replace random to fix its draws.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The full-screen canvas that Game extends: screen size, font, random numbers, key mapping,
// image cutting and the background music.
public abstract class Screen extends Canvas {
    // Set from the canvas here; Game sets the width again from the pack it finds.
    public static int screenWidth;
    public static int screenHeight;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Random random = new Random();
    MusicPlayer music;
    // The 光影效果 (light effects) option, kept beside flags[1].
    boolean lightEffects;

    public Screen() {
        // Full screen is set first so that the size read next is the full-screen one.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Maps a raw key code to an action: -1 up, -2 down, -3 left, -4 right, -5 fire. Negative codes
     * (the soft keys -6/-7, back -11), '#', '*' and the digits pass through, so a mapped code maps
     * to itself.
     */
    public int mapKey(int keyCode) {
        // Digits, '#', '*' and negative codes return before getGameAction. A phone that also gives
        // a digit a game action, such as 2 as UP, still reports the digit, and the tests use '2'
        // and '3' as skill keys.
        if (keyCode < 0 || keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode;
        }
        try {
            switch (getGameAction(keyCode)) {
            case UP:
                return -1;
            case DOWN:
                return -2;
            case LEFT:
                return -3;
            case RIGHT:
                return -4;
            case FIRE:
                return -5;
            }
        } catch (IllegalArgumentException e) {
        }
        return keyCode;
    }

    // Cuts an image into w x h frames, row by row.
    public Image[] splitFrames(Image image, int w, int h) {
        // Pixels left over past the last whole frame are dropped. For example, a 50 x 32 image cut
        // into 16 x 16 frames gives 3 columns and 6 frames, and frame 4 starts at 16, 16.
        int cols = image.getWidth() / w;
        Image[] frames = new Image[cols * (image.getHeight() / h)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(image, i % cols * w, i / cols * h, w, h, Sprite.TRANS_NONE);
        }
        return frames;
    }

    // Draws part of an image turned by a Sprite transform (2 = mirrored), top-left at x, y.
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void stopMusic() {
        // music stays null until something sets it, so stopping before any tune does nothing.
        if (music != null) {
            music.stop();
        }
    }
}
