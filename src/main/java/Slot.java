// A script variable: its name and value.
public class Slot {
    /**
     * A plain holder with no methods; other code sets both fields directly.
     */
    String name;
    int value;
}
