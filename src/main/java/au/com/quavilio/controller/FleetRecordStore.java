/*
 * Saves the Fleet environment record as JSON through a Disk that replaces the whole file at once.
 * The record holds the current snapshot and, for each environment that was ever ACTIVE, the last
 * encrypted credential it had, so a later disconnect or cancelled pairing does not lose it. The
 * record last read or committed is kept in memory for credential lookups.
 */
package au.com.quavilio.controller;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class FleetRecordStore {
    interface Disk {
        /** Null when nothing was ever saved. */
        byte[] read() throws Exception;
        void replace(byte[] bytes) throws Exception;
    }

    private final Disk disk;
    /** Environment name to its kept ciphertext. */
    private JSONObject credentials = new JSONObject();

    FleetRecordStore(Disk disk) { this.disk = disk; }

    synchronized FleetEnvironmentSession.Snapshot read() throws Exception {
        byte[] bytes = disk.read();
        if (bytes == null) return null;
        JSONObject record = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        JSONObject current = record.getJSONObject("current");
        credentials = record.getJSONObject("credentials");
        // Absent fields are the nulls of a never-paired snapshot.
        return FleetEnvironmentSession.stored(current.has("environment")
                        ? FleetEnvironmentSession.Environment.valueOf(current.getString("environment")) : null,
                current.optString("origin", null), current.optString("generation", null),
                FleetEnvironmentSession.State.valueOf(current.getString("state")),
                current.optString("credential", null));
    }

    /** The memory copy changes only after the disk accepted the new record. */
    synchronized void commit(FleetEnvironmentSession.Snapshot snapshot) throws Exception {
        JSONObject kept = new JSONObject(credentials.toString());
        if (snapshot.state == FleetEnvironmentSession.State.ACTIVE) {
            kept.put(snapshot.environment.name(), snapshot.credentialCiphertext);
        }
        // put drops a key whose value is null.
        JSONObject current = new JSONObject()
                .put("environment", snapshot.environment == null ? null : snapshot.environment.name())
                .put("origin", snapshot.origin).put("generation", snapshot.generation)
                .put("state", snapshot.state.name()).put("credential", snapshot.credentialCiphertext);
        disk.replace(new JSONObject().put("current", current).put("credentials", kept)
                .toString().getBytes(StandardCharsets.UTF_8));
        credentials = kept;
    }

    synchronized String credential(FleetEnvironmentSession.Snapshot snapshot) {
        return snapshot.environment == null ? null
                : credentials.optString(snapshot.environment.name(), null);
    }

    synchronized boolean hasCredentials() { return credentials.length() > 0; }
}
