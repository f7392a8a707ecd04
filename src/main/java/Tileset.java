/*
 * Reads the files of one pack folder in the jar. The constructor loads the index text and keeps
 * its non-empty lines as entry names, and indexOf looks names up in that list. loadBytes,
 * loadImage and loadText read an entry by joining the pack name and the entry path. Each reader
 * returns null on any failure rather than throwing.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * A resource pack: the jar folder named like "/co_176.pak" holds the entries as plain files and a
 * file "index" that lists the entry names one a line ("m6.png" for "/m6.png"). A pack without an
 * index is not loaded. Texts are UTF-8.
 */
public class Tileset {
    String name;
    Vector entries = new Vector();
    public boolean loaded;

    // readIndex: read the entry list (every caller asks for it).
    public Tileset(String name, boolean readIndex) {
        this.name = name;
        if (readIndex) {
            // The index is read from name + "/index", so the pack name must carry its leading
            // slash.
            String index = loadText("/index");
            loaded = index != null;
            int start = 0;
            // loaded guards the loop, so a missing index leaves the list empty and the null text
            // is never touched. Lines are trimmed, so "\r\n" endings work too.
            for (int i = 0; loaded && i <= index.length(); i++) {
                if (i == index.length() || index.charAt(i) == '\n') {
                    String line = index.substring(start, i).trim();
                    if (line.length() > 0) {
                        entries.addElement(line);
                    }
                    start = i + 1;
                }
            }
        }
    }

    // The entry's line in the index, -1 where the pack lacks it.
    public int indexOf(String entry) {
        return entries.indexOf(entry.startsWith("/") ? entry.substring(1) : entry);
    }

    // The entry's bytes, null where it is missing.
    public byte[] loadBytes(String entry) {
        try {
            return readAll(getClass().getResourceAsStream(name + entry));
        } catch (Exception e) {
            return null;
        }
    }

    // Reads a stream to its end and closes it (the Hud reads its pages with it too).
    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public Image loadImage(String entry) {
        try {
            byte[] data = loadBytes(entry);
            // A missing entry makes data null, and the failure that follows is caught here, so the
            // result is also null.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public String loadText(String entry) {
        try {
            return new String(loadBytes(entry), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
