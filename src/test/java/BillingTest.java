import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The billing stand-in answers unpaid, so GameText.canPay grants nothing; only a test's call
// makes it answer paid.
public class BillingTest {
    @Test
    public void unpaidUnlessATestSaysPaid() {
        assertFalse(GameText.canPay(0));
        SmsBilling.answerForTest(true);
        assertTrue(GameText.canPay(0));
        SmsBilling.answerForTest(false);
        assertFalse(GameText.canPay(0));
    }
}
