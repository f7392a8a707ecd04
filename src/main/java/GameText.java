// The game's settings, read from the MIDlet's application properties (the jar's manifest), the
// purchase log, and the billing check.
public class GameText {
    // Fee: the SMS charge in yuan ("信息费2元/次").
    public static String fee;
    // Price-Label: the price shown in the shop ("价格:2元/次").
    public static String priceLabel;
    // About: the 游戏关于 text.
    public static String aboutText;
    // Extended: the game menu with 玩家互动.
    public static boolean extended;
    // Default-Icons: the icon bar /i.png (true) or /ii.png.
    public static boolean defaultIcons;
    // Continue-Label, Continue-URL: an optional first main menu entry that opens an address.
    public static boolean hasContinue;
    public static String continueLabel;
    public static String continueTarget;
    // Interaction-Server, Interaction-Port: where the Hud loads its pages.
    public static String server;
    public static String port;
    // The purchase log, "<id>," per purchase; sent as bs= and kept in the role record.
    public static String eventLog = "";

    /**
     * Must run after the App constructor, because get reads through App.instance. A missing key
     * comes back empty, so every String field is set and none is null.
     */
    public static void load() {
        fee = get("Fee");
        priceLabel = get("Price-Label");
        aboutText = get("About");
        // Anything but exactly "true", a missing key included, reads as false.
        extended = get("Extended").equals("true");
        defaultIcons = get("Default-Icons").equals("true");
        continueLabel = get("Continue-Label");
        continueTarget = get("Continue-URL");
        // Only the label decides whether the entry shows; Continue-URL is kept as it stands.
        hasContinue = continueLabel.length() > 0;
        server = get("Interaction-Server");
        port = get("Interaction-Port");
    }

    /**
     * getAppProperty gives null for a missing key. It is turned into "" so that callers can use
     * equals and length without a null check.
     */
    static String get(String key) {
        String value = App.instance.getAppProperty(key);
        return value == null ? "" : value;
    }

    // Asks the SMS billing service whether purchase id is paid.
    public static boolean canPay(int id) {
        return SmsBilling.pay(id);
    }
}
