/*
 * The gap between heartbeat ticks and between capture ticks: short during a remote session so
 * frames and commands flow, longer while that session is failing, and long when nobody is watching.
 */
package au.com.quavilio.controller;

final class RemoteCadence {
    static long delay(boolean session, boolean healthy) {
        if (!session) return 15_000L;
        return healthy ? 1_000L : 5_000L;
    }
}
