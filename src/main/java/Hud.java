/*
 * Loads and shows a scrollable page of text rows with links. openUrl sets the address and state 0;
 * run then fetches the page, on the caller's thread or on a new one. It cuts the page into lines,
 * turns "=>" lines into links and wraps each line into rows no wider than the box. rows and links
 * are parallel Vectors holding one link, or null, per row. run builds new Vectors and swaps them
 * in at the end, so paint never sees a half-filled page.
 */
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game page panel (互动). It loads a page over HTTP from the interaction server
 * (GameText.server, at the port it is given) and shows it in its box. A page is UTF-8 text, a
 * row a line; a line "=> url text" is a link. Up/down move the selection, fire follows the
 * selected link, back closes the panel. screenState: 0 loading, 1 page shown, 2 load failed,
 * 4 closed.
 */
public class Hud implements Runnable {
    public int screenState = 4;
    Font font;
    int x, y, width, height;
    // Sent as the User-Agent of each request.
    String device;
    int port;
    String url;
    Vector rows = new Vector();
    Vector links = new Vector();
    int selected, top;

    public Hud(Font font, int x, int y, int width, int height, String device, int port) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.device = device;
        this.port = port;
    }

    // url: relative to the server, or a whole http address. wait: load now instead of in the
    // background.
    public void openUrl(String url, boolean wait) {
        // A relative address becomes server + ":" + port + "/" + url. For example, url "a.txt"
        // with port 80 gives the server followed by ":80/a.txt".
        this.url = url.startsWith("http:") ? url : GameText.server + ":" + port + "/" + url;
        screenState = 0;
        if (wait) {
            run();
        } else {
            new Thread(this).start();
        }
    }

    public void run() {
        Vector newRows = new Vector();
        Vector newLinks = new Vector();
        try {
            HttpConnection c = (HttpConnection) Connector.open(url);
            c.setRequestProperty("User-Agent", device);
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception();
            }
            byte[] data = Tileset.readAll(c.openInputStream());
            c.close();
            // The newline added here lets the loop cut out the last line even when the page does
            // not end with one.
            String page = new String(data, "UTF-8") + "\n";
            int start = 0;
            for (int i = page.indexOf('\n'); i >= 0; start = i + 1, i = page.indexOf('\n', start)) {
                String line = page.substring(start, i).trim();
                String link = null;
                if (line.startsWith("=>")) {
                    // The space added here gives indexOf an end even when no text follows the
                    // link. For example, "=> p2.txt" gives link "p2.txt", and with no text left
                    // the row shows the link itself.
                    line = line.substring(2).trim() + " ";
                    link = line.substring(0, line.indexOf(' '));
                    line = line.substring(link.length()).trim();
                    if (line.length() == 0) {
                        line = link;
                    }
                }
                // An empty line still adds one empty row, so blank lines in the page keep their
                // space.
                wrap(line, link, newRows, newLinks);
            }
        } catch (Exception e) {
            newRows.addElement("连接失败");
            newLinks.addElement(null);
            rows = newRows;
            links = newLinks;
            screenState = 2;
            return;
        }
        rows = newRows;
        links = newLinks;
        // A newly loaded page always opens at its first row.
        selected = top = 0;
        screenState = 1;
    }

    // Breaks a line into rows that fit the box; each row keeps the line's link.
    void wrap(String line, String link, Vector newRows, Vector newLinks) {
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            // The test measures characters start to i inclusive. When they pass width - 8, the row
            // ends before character i and i begins the next row. The 8 matches the 4-pixel margins
            // that paint uses.
            if (i == line.length() || font.substringWidth(line, start, i - start + 1) > width - 8) {
                newRows.addElement(line.substring(start, i));
                newLinks.addElement(link);
                start = i;
                if (i == line.length()) {
                    return;
                }
            }
        }
    }

    public void confirm() {
        // Plain rows carry a null link, so fire on them does nothing. A link loads in the
        // background while the panel shows the loading state.
        if (screenState == 1 && links.elementAt(selected) != null) {
            openUrl((String) links.elementAt(selected), false);
        } else if (screenState == 2) {
            back();
        }
    }

    public void back() {
        screenState = 4;
    }

    public void moveUp() {
        if (screenState == 1 && selected > 0) {
            selected--;
            if (selected < top) {
                top = selected;
            }
        }
    }

    public void moveDown() {
        if (screenState == 1 && selected < rows.size() - 1) {
            selected++;
            // top follows the selection so it stays visible. For example, with 5 visible rows and
            // top 2, moving to row 7 makes top 7 - 5 + 1 = 3.
            if (selected >= top + visibleRows()) {
                top = selected - visibleRows() + 1;
            }
        }
    }

    int visibleRows() {
        // Rows that fit inside the margins, less one that keeps the bottom free for the 返回 label.
        // For example, height 100 and font height 12 give 92 / 12 - 1 = 6.
        return (height - 8) / font.getHeight() - 1;
    }

    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(16777215);
        g.drawRect(x, y, width - 1, height - 1);
        int lineHeight = font.getHeight();
        if (screenState == 0) {
            g.drawString("连接中...", x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
        } else {
            // In state 2 the failure row is drawn without the selection bar.
            for (int i = top; i < rows.size() && i < top + visibleRows(); i++) {
                int rowY = y + 4 + (i - top) * lineHeight;
                if (i == selected && screenState == 1) {
                    g.setColor(3355545);
                    g.fillRect(x + 2, rowY, width - 4, lineHeight);
                }
                g.setColor(links.elementAt(i) != null ? 16776960 : 16777215);
                g.drawString((String) rows.elementAt(i), x + 4, rowY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(16777215);
        g.drawString("返回", x + width - 4, y + height - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
