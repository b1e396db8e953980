/*
 * Holds at most one capture ticket at a time, tied to a generation and an administrator and valid
 * for 30 seconds from begin. The flow is begin, then approve once the prompt was displayed and
 * explicitly accepted, then consume. consume releases the ticket whether or not it was accepted.
 * Every method synchronizes on the instance, so the steps may come from different threads.
 */
package au.com.quavilio.controller;

import java.util.UUID;

/** One-shot, time-bounded approval ticket for screen capture. */
final class CaptureAuthorization {
    static final long TIMEOUT_MS = 30_000L;

    private String generation;
    private String administrator;
    private boolean recovery;
    private String ticket;
    private long deadline;
    private boolean approved;
    private boolean revoked;

    synchronized String begin(String generation, String administrator,
                              boolean recovery, long now) {
        // A new ticket is refused while any ticket is still held, including a revoked or expired
        // one, until release clears it.
        if (pending() || generation == null || generation.isEmpty()
                || administrator == null) return null;
        this.generation = generation; this.administrator = administrator;
        this.recovery = recovery; ticket = UUID.randomUUID().toString();
        // For example, begin at now=1000 gives a deadline of 31000, so valid holds up to
        // now=30999.
        deadline = now + TIMEOUT_MS; approved = false; revoked = false;
        return ticket;
    }

    synchronized boolean pending() { return ticket != null; }

    synchronized boolean valid(String grant, String currentGeneration,
                               String currentAdministrator, long now) {
        return !revoked && now < deadline && pending() && ticket.equals(grant)
                && generation.equals(currentGeneration)
                && administrator.equals(currentAdministrator);
    }

    /** A reject is one authoritative user decision, not a retryable authorization. */
    synchronized boolean approve(String grant, boolean displayed, boolean explicit,
                                 String currentGeneration, String currentAdministrator, long now) {
        // Any failed condition cancels the ticket, so a rejected or invalid approval cannot be
        // retried with the same grant. A second approve after a success also cancels it.
        if (!valid(grant, currentGeneration, currentAdministrator, now) || approved
                || !displayed || !explicit) { cancel(grant); return false; }
        approved = true; return true;
    }

    /** Releases only the exact ticket owned by the caller. */
    synchronized boolean consume(String grant, String currentGeneration,
                                 String currentAdministrator, long now) {
        // The ticket is released before returning, even when the capture is not accepted.
        boolean accepted = approved && valid(grant, currentGeneration, currentAdministrator, now);
        release(grant);
        return accepted;
    }

    synchronized boolean awaiting(long now) {
        return pending() && !revoked && now < deadline;
    }

    synchronized boolean isRecovery() { return recovery; }

    synchronized boolean owns(String grant) { return ticket != null && ticket.equals(grant); }

    synchronized void cancel(String grant) { if (owns(grant)) revoke(); }

    synchronized void release(String grant) {
        if (!owns(grant)) return;
        ticket = null;
        approved = false;
    }

    /**
     * The ticket is marked revoked but stays held, so pending remains true and begin stays refused
     * until release.
     */
    synchronized void revoke() { revoked = true; approved = false; }
}
