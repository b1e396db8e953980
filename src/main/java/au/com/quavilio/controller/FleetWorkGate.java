/*
 * Coordinates fleet work with changes to the environment binding. Work runs under a Lease, and
 * acquire hands one out only while the gate is unpaused and not draining, and only when the
 * caller's snapshot is the bound one with the expected generation. quiesceFleetWork pauses the
 * gate, cancels every open lease's work, waits up to the configured timeout for all leases to
 * close, and only then clears the binding. activateBinding then installs the next active snapshot.
 * All state is guarded by the gate's monitor, which leases also lock, so the required order is
 * quiesce, wait for the drain, then activate.
 */
package au.com.quavilio.controller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Admits fleet work only under the currently active snapshot and drains it before the binding changes. */
public final class FleetWorkGate implements FleetEnvironmentSession.Lifecycle {
    public interface Cancellation {
        void cancel() throws Exception;
    }

    /**
     * Created only by acquire and tracked in active until closed; the cancellation callback is how
     * a drain asks the lease holder to stop.
     */
    public final class Lease implements AutoCloseable {
        public final FleetEnvironmentSession.Snapshot binding;
        private final Cancellation cancel;
        private boolean closed;

        private Lease(FleetEnvironmentSession.Snapshot binding, Cancellation cancel) {
            this.binding = binding;
            this.cancel = cancel;
        }

        /**
         * Lets long-running work check between steps whether it should stop: it turns false as
         * soon as a drain pauses the gate, even before the lease itself closes.
         */
        public boolean isCurrent() {
            synchronized (FleetWorkGate.this) {
                return !closed && !paused && !draining && FleetWorkGate.this.binding == binding;
            }
        }

        @Override
        public void close() {
            // Close is idempotent, and notifyAll wakes a quiesceFleetWork thread blocked in its
            // timed wait so it can recheck whether active is empty.
            synchronized (FleetWorkGate.this) {
                if (!closed) {
                    closed = true;
                    active.remove(this);
                    FleetWorkGate.this.notifyAll();
                }
            }
        }
    }

    /**
     * Leases acquired and not yet closed; a drain finishes only when this set is empty.
     */
    private final Set<Lease> active = new HashSet<>();
    private final long timeoutNanos;
    /**
     * Starts paused, so no lease can be acquired until activateBinding installs a first snapshot.
     */
    private boolean paused = true;
    private boolean draining;
    private FleetEnvironmentSession.Snapshot binding;

    public FleetWorkGate(long drainTimeoutMillis) {
        // Bounds how long quiesceFleetWork waits for active leases to close. A timeout
        // fails closed: the gate stays paused and the binding is kept.
        if (drainTimeoutMillis < 1L || drainTimeoutMillis > 120_000L) {
            throw new IllegalArgumentException("Invalid drain timeout");
        }
        // For example, 5_000 ms becomes 5_000_000_000 ns.
        timeoutNanos = TimeUnit.MILLISECONDS.toNanos(drainTimeoutMillis);
    }

    @Override
    public synchronized void activateBinding(FleetEnvironmentSession.Snapshot snapshot) {
        if (snapshot == null || snapshot.state != FleetEnvironmentSession.State.ACTIVE) {
            throw new IllegalArgumentException("Not active");
        }
        // A drain that timed out leaves leases open, so any binding is refused until they close.
        if (draining || !active.isEmpty()) {
            throw new IllegalStateException("Fleet work has not drained");
        }
        // While unpaused, re-activating the same snapshot is allowed; a different one needs a
        // completed quiesce first, which leaves paused set.
        if (!paused && binding != snapshot) {
            throw new IllegalStateException("Quiesce before changing binding");
        }
        binding = snapshot;
        paused = false;
    }

    /** Returns a lease only if the caller's generation is still current and unpaused. */
    public synchronized Lease acquire(
            FleetEnvironmentSession.Snapshot snapshot,
            String expectedFleetGeneration,
            Cancellation cancel) {
        // Snapshots are compared by identity, so an equal but distinct snapshot object counts as
        // stale; a null snapshot is rejected even when the gate has no binding.
        if (paused || draining || binding != snapshot || snapshot == null
                || !snapshot.generation.equals(expectedFleetGeneration)) {
            throw new IllegalStateException("Fleet work is paused or stale");
        }
        if (cancel == null) throw new IllegalArgumentException("Cancellation required");
        Lease lease = new Lease(snapshot, cancel);
        active.add(lease);
        return lease;
    }

    @Override
    public void quiesceFleetWork() throws Exception {
        List<Lease> leases;
        synchronized (this) {
            // A concurrent second drain is refused. Setting paused and draining before the lock is
            // released stops acquire from handing out new leases, and the copy lets cancellations
            // run without holding the monitor.
            if (draining) throw new IllegalStateException("Drain already in progress");
            paused = true;
            draining = true;
            leases = new ArrayList<>(active);
        }
        // Start of the drain wait: time spent running cancellations counts against the timeout.
        long drainStart = System.nanoTime();
        try {
            // Cancel the work of every active lease first; then wait for the holders to close.
            Exception cancelFailure = null;
            for (Lease lease : leases) {
                try {
                    lease.cancel.cancel();
                } catch (Exception e) {
                    // Only the first cancellation failure is kept; the remaining leases are still
                    // cancelled and waited for.
                    if (cancelFailure == null) cancelFailure = e;
                }
            }
            synchronized (this) {
                while (!active.isEmpty()) {
                    // Example: with a 5 s timeout and 2 s already elapsed, the wait is bounded at
                    // 3 s; notifyAll from Lease.close may wake it sooner.
                    long remaining = timeoutNanos - (System.nanoTime() - drainStart);
                    if (remaining <= 0L) {
                        // On timeout the binding stays set and paused stays true, so the gate
                        // keeps rejecting work.
                        throw new IllegalStateException(
                                "Fleet work is still active; switch remains disconnected");
                    }
                    TimeUnit.NANOSECONDS.timedWait(this, remaining);
                }
                // The binding is erased only after the last authorized lease has closed.
                binding = null;
            }
            // Raised only after the drain completed and the binding was cleared.
            if (cancelFailure != null) {
                throw new IllegalStateException("Fleet cancellation failed", cancelFailure);
            }
        } catch (InterruptedException e) {
            // timedWait clears the interrupt status when it throws, so it is restored before
            // rethrowing; the binding is kept.
            Thread.currentThread().interrupt();
            throw e;
        } finally {
            synchronized (this) {
                // Draining is always cleared, whether the drain completed, timed out or failed, so
                // a later quiesce or activate can proceed; paused stays true.
                draining = false;
                notifyAll();
            }
        }
    }
}
