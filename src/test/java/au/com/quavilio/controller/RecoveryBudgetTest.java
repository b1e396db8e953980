/*
 * The relaunch budget: growing delay with its cap, window expiry, and exhaustion after five
 * attempts in an unexpired window.
 */
package au.com.quavilio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecoveryBudgetTest {
    /**
     * A fixed clock value, so every case is an offset from it and none depends on the real time.
     */
    private static final long NOW = 1_700_000_000_000L;

    @Test public void delayDoublesFromTwoSecondsUpToSixty() {
        // Attempt zero starts at 2000 ms and attempt one doubles it to 4000 ms.
        assertEquals(2_000L, RecoveryBudget.delay(0));
        assertEquals(4_000L, RecoveryBudget.delay(1));
        // Doubling from 2000 ms would give 64000 ms at attempt five, so this case shows the 60000
        // ms cap taking over.
        assertEquals(60_000L, RecoveryBudget.delay(5));
    }

    @Test public void windowExpiresAfterTenMinutesOrWhenInTheFuture() {
        // The boundary is exactly 600000 ms: one millisecond short of ten minutes the window is
        // still open.
        assertFalse(RecoveryBudget.expired(NOW - 599_999L, NOW));
        assertTrue(RecoveryBudget.expired(NOW - 600_000L, NOW));
        // A window start later than now also counts as expired, not as a fresh window.
        assertTrue(RecoveryBudget.expired(NOW + 1L, NOW));
    }

    @Test public void fiveAttemptsExhaustOnlyAnUnexpiredWindow() {
        assertFalse(RecoveryBudget.exhausted(4, NOW, NOW));
        assertTrue(RecoveryBudget.exhausted(5, NOW, NOW));
        // The same five attempts no longer exhaust the budget once their window has expired.
        assertFalse(RecoveryBudget.exhausted(5, NOW - 600_000L, NOW));
    }
}
