/*
 * The retry budget for automatic relaunches of the target. Each attempt waits longer than the one
 * before, and a ten-minute window allows at most five attempts; after that only an operator launch
 * starts a new window.
 */
package au.com.quavilio.controller;

final class RecoveryBudget {
    /** 2 s for no attempts, doubling with each one: 2, 4, 8, 16, 32 s, then 60 s from the fifth. */
    static long delay(int attempts) {
        return Math.min(60_000L, 2_000L << Math.min(attempts, 5));
    }

    /**
     * A window in the future means the clock was set back, so it counts as expired like one that
     * started ten minutes or more ago.
     */
    static boolean expired(long window, long now) {
        return window > now || now - window >= 600_000L;
    }

    static boolean exhausted(int attempts, long window, long now) {
        return attempts >= 5 && !expired(window, now);
    }
}
