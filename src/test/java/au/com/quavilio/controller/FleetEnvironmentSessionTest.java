package au.com.quavilio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import au.com.quavilio.controller.FleetEnvironmentSession.Environment;
import au.com.quavilio.controller.FleetEnvironmentSession.Snapshot;
import au.com.quavilio.controller.FleetEnvironmentSession.State;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FleetEnvironmentSessionTest {
    private byte[] saved;
    private final FleetRecordStore.Disk disk = new FleetRecordStore.Disk() {
        @Override public byte[] read() { return saved; }
        @Override public void replace(byte[] bytes) { saved = bytes; }
    };
    private final List<Object> calls = new ArrayList<>();
    private final FleetEnvironmentSession.Lifecycle lifecycle = new FleetEnvironmentSession.Lifecycle() {
        @Override public void activateBinding(Snapshot snapshot) { calls.add(snapshot); }
        @Override public void quiesceFleetWork() { calls.add("quiesce"); }
    };
    private final FleetRecordStore store = new FleetRecordStore(disk);

    private FleetEnvironmentSession session(Snapshot restored) throws Exception {
        return new FleetEnvironmentSession(
                new FleetEnvironmentSession.Origins(FleetEnvironmentConfig.origins()), store, lifecycle, restored);
    }

    @Test
    public void pairingActivatesTheCurrentSnapshotAndDisconnectQuiesces() throws Exception {
        FleetEnvironmentSession session = session(null);
        assertNull(session.snapshot().environment);
        Snapshot pairing = session.beginSwitch(Environment.DEV);
        assertEquals(List.of("quiesce"), calls);
        assertEquals(State.PAIRING, store.read().state);
        assertEquals("https://updates.example", pairing.origin);
        session.completePairing(pairing, "ct");
        Snapshot active = session.snapshot();
        assertSame(active, calls.get(1));
        assertEquals(State.ACTIVE, active.state);
        assertEquals(pairing.generation, active.generation);
        session.disconnect();
        assertEquals("quiesce", calls.get(2));
        assertEquals(State.DISCONNECTED, session.snapshot().state);
        assertEquals(State.DISCONNECTED, store.read().state);
    }

    @Test
    public void cancelledPairingLeavesTheSavedCredentialResumable() throws Exception {
        FleetEnvironmentSession session = session(null);
        session.completePairing(session.beginSwitch(Environment.DEV), "ct");
        session.cancelPairing(session.beginSwitch(Environment.DEV));
        assertEquals(State.DISCONNECTED, session.snapshot().state);
        assertEquals(Environment.DEV, session.snapshot().environment);
        FleetRecordStore reopened = new FleetRecordStore(disk);
        assertEquals("ct", reopened.credential(reopened.read()));
    }

    @Test
    public void enrollmentOriginMustBeThePairingOrigin() throws Exception {
        FleetEnvironmentSession session = session(null);
        Snapshot pairing = session.beginSwitch(Environment.PROD);
        session.enrollmentOrigin(pairing, AutomaticEnrollmentOrigin.ORIGIN);
        assertThrows(SecurityException.class, () -> session.enrollmentOrigin(pairing, "https://updates.example"));
    }

    @Test
    public void restoredActiveSnapshotKeepsItsGeneration() throws Exception {
        Snapshot restored = FleetEnvironmentSession.stored(
                Environment.DEV, "https://updates.example", "g1", State.ACTIVE, "ct");
        assertEquals("g1", session(restored).snapshot().generation);
        assertSame(restored, calls.get(0));
    }

    @Test
    public void recordRoundTripsThroughTheDisk() throws Exception {
        store.commit(FleetEnvironmentSession.stored(
                Environment.PROD, AutomaticEnrollmentOrigin.ORIGIN, "g2", State.ACTIVE, "ct"));
        Snapshot read = new FleetRecordStore(disk).read();
        assertEquals(List.of(Environment.PROD, AutomaticEnrollmentOrigin.ORIGIN, "g2", State.ACTIVE, "ct"),
                List.of(read.environment, read.origin, read.generation, read.state, read.credentialCiphertext));
    }
}
