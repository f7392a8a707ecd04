// STAND-IN for the SMS billing service (the operator's pay-by-SMS check), which cannot be had
// here. It answers every purchase as unpaid. Only a test's own call to answerForTest may make it
// answer paid; no game code calls that.
public class SmsBilling {
    private static boolean paid = false;

    // Is purchase id paid?
    public static boolean pay(int id) {
        return paid;
    }

    static void answerForTest(boolean answer) {
        paid = answer;
    }
}
