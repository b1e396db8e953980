/*
 * Owns which Fleet environment the device is bound to. A switch first saves a PAIRING snapshot
 * with a fresh generation for the chosen environment and stops all Fleet work; completing the
 * pairing saves an ACTIVE copy carrying the encrypted credential and activates its binding, while
 * cancelling or disconnecting saves a DISCONNECTED copy that keeps the environment, so its saved
 * credential can still be resumed. Every change is committed to the record store before it becomes
 * current, and changes are serialized on this object.
 */
package au.com.quavilio.controller;

import java.util.Map;
import java.util.UUID;

final class FleetEnvironmentSession {
    enum Environment { DEV, PROD }

    enum State { DISCONNECTED, PAIRING, ACTIVE }

    /** Immutable; the work gate compares snapshots by identity, so each one names one binding. */
    static final class Snapshot {
        final Environment environment;
        final String origin;
        final String generation;
        final State state;
        final String credentialCiphertext;

        private Snapshot(Environment environment, String origin, String generation, State state,
                String credentialCiphertext) {
            this.environment = environment;
            this.origin = origin;
            this.generation = generation;
            this.state = state;
            this.credentialCiphertext = credentialCiphertext;
        }
    }

    static Snapshot stored(Environment environment, String origin, String generation, State state,
            String ciphertext) {
        return new Snapshot(environment, origin, generation, state, ciphertext);
    }

    /** The configured origin of each environment. */
    static final class Origins {
        private final Map<Environment, String> origins;

        Origins(Map<Environment, String> origins) { this.origins = origins; }

        String origin(Environment environment) { return origins.get(environment); }
    }

    interface Lifecycle {
        void activateBinding(Snapshot snapshot) throws Exception;
        void quiesceFleetWork() throws Exception;
    }

    private final Origins origins;
    private final FleetRecordStore store;
    private final Lifecycle lifecycle;
    /**
     * Read without the lock, so work that is being drained during a switch can still look at the
     * snapshot instead of waiting for the switch that waits for it.
     */
    private volatile Snapshot current;

    /**
     * A restored ACTIVE snapshot stays the very object that is bound, with its generation; null
     * means the device was never paired: no environment, origin or generation.
     */
    FleetEnvironmentSession(Origins origins, FleetRecordStore store, Lifecycle lifecycle,
            Snapshot restored) throws Exception {
        this.origins = origins;
        this.store = store;
        this.lifecycle = lifecycle;
        Snapshot snapshot = restored != null ? restored
                : new Snapshot(null, null, null, State.DISCONNECTED, null);
        if (snapshot.state == State.ACTIVE) lifecycle.activateBinding(snapshot);
        current = snapshot;
    }

    Snapshot snapshot() { return current; }

    /**
     * The PAIRING snapshot is saved and current before the work stops, so a failed quiesce leaves
     * the device disconnected rather than on the old binding.
     */
    synchronized Snapshot beginSwitch(Environment environment) throws Exception {
        Snapshot pairing = new Snapshot(environment, origins.origin(environment),
                UUID.randomUUID().toString(), State.PAIRING, null);
        store.commit(pairing);
        current = pairing;
        lifecycle.quiesceFleetWork();
        return pairing;
    }

    synchronized void enrollmentOrigin(Snapshot pairing, String origin) {
        if (pairing != current || !pairing.origin.equals(origin)) {
            throw new SecurityException("Enrollment origin does not match the pairing");
        }
    }

    /** The snapshot that is bound is the same object that becomes current. */
    synchronized void completePairing(Snapshot pairing, String ciphertext) throws Exception {
        if (pairing != current) throw new IllegalStateException("Pairing is no longer current");
        Snapshot active = copy(pairing, State.ACTIVE, ciphertext);
        store.commit(active);
        lifecycle.activateBinding(active);
        current = active;
    }

    synchronized void cancelPairing(Snapshot pairing) throws Exception {
        if (pairing != current) return;
        Snapshot disconnected = copy(pairing, State.DISCONNECTED, pairing.credentialCiphertext);
        store.commit(disconnected);
        current = disconnected;
    }

    synchronized void disconnect() throws Exception {
        lifecycle.quiesceFleetWork();
        Snapshot disconnected = copy(current, State.DISCONNECTED, current.credentialCiphertext);
        store.commit(disconnected);
        current = disconnected;
    }

    private static Snapshot copy(Snapshot snapshot, State state, String ciphertext) {
        return new Snapshot(snapshot.environment, snapshot.origin, snapshot.generation, state, ciphertext);
    }
}
