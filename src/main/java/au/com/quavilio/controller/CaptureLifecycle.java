/*
 * Tracks whether capture is running, the last start or stop event with its time, and the latest
 * frame result. All methods are synchronized, so readers always see one consistent state. status
 * maps a running flag and an event name to a fixed diagnostic code.
 */
package au.com.quavilio.controller;

/** Bounded capture state for status messages and diagnostics. */
final class CaptureLifecycle {
    private boolean running;
    private String event = "not-started";
    private long eventAt;
    private long lastFrameAt;
    private String frameError = "";
    private int failures;

    synchronized void started(long now) {
        running = true; event = "started"; eventAt = now; frameError = ""; failures = 0; lastFrameAt = 0;
    }

    synchronized void stopped(String reason, long now) {
        running = false; event = reason; eventAt = now;
    }

    synchronized void delivered(long now) { lastFrameAt = now; frameError = ""; failures = 0; }

    synchronized void failed(String error) {
        // The failure count stops at one million, so repeated errors cannot overflow the int.
        frameError = error; failures = Math.min(1_000_000, failures + 1);
    }

    synchronized boolean running() { return running; }
    synchronized String event() { return event; }
    synchronized long eventAt() { return eventAt; }
    synchronized long lastFrameAt() { return lastFrameAt; }
    synchronized String frameError() { return frameError; }
    synchronized int failures() { return failures; }

    static String status(boolean running, String event) {
        if (running) return "capture-service-running";
        // A "started" event while not running means capture ended without stopped being called,
        // because stopped replaces the event with its reason.
        if ("started".equals(event)) return "capture-interrupted-without-stop-record";
        if ("not-started".equals(event)) return "capture-not-enabled";
        return "capture-stopped";
    }
}
