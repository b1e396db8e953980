/*
 * Holds the process-wide controller state for one device's Fleet connection. It loads the saved
 * environment record from an atomically replaced file, or migrates an older preference-based
 * credential when no record exists, and settles package installations left unfinished by an
 * earlier process before it builds the session. Pairing, automatic enrollment, resume and
 * disconnect all run through the session under this object's lock, and the package-changing paths
 * first refuse to continue while any installation outcome is unresolved. Network work is wrapped
 * in Work leases taken from a shared gate, so quiescing the gate cancels their open connections.
 * Installation ownership is kept as preference keys per generation and deployment, and all of them
 * are cleared in one commit once the outcome is known.
 */
package au.com.quavilio.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * One instance per process, reached only through get; the private constructor receives the
 * application context, so the stored context is never the caller's own.
 */
final class FleetRuntime {
    private static FleetRuntime instance;
    /**
     * Set before each phase of the constructor so that a failure message can name the phase that
     * threw. cancelPendingInstallations also reads it when no instance exists, to tell whether
     * startup stopped while checking installations.
     */
    private static volatile String recoveryStage = "reading saved Fleet state";
    /**
     * Empty until a construction attempt fails; a later successful get resets it to empty.
     */
    private static volatile String recoveryFailure = "";
    final FleetEnvironmentSession session;
    private final Context context;
    private final FleetRecordStore store;
    private final FleetWorkGate gate = new FleetWorkGate(15000L);
    /**
     * Keyed by the same "fleetInstall:<generation>:<deploymentId>" string as the persisted marker,
     * and holds the Work kept open while that installation runs. It is guarded by locking the map
     * itself rather than the runtime.
     */
    private final Map<String, Work> installations = new HashMap<>();

    static String recoveryIssue() { return recoveryFailure; }

    /**
     * Marker keys present when this instance was built. settleRecoveredPackages looks only at
     * these, so markers written later by this process are never treated as leftovers from an
     * earlier one.
     */
    private final Set<String> recoveredPackageMarkers = new HashSet<>();
    /**
     * Empty when startup recovery settled everything; otherwise it holds the message that
     * requireInstallerSettled throws.
     */
    private volatile String installationRecoveryIssue = "";

    String installationRecoveryIssue() { return installationRecoveryIssue; }

    /**
     * Recomputes the recovery message. Any exception becomes a pending message instead of
     * propagating, so the constructor still completes and the connection stays up while package
     * changes stay blocked.
     */
    synchronized void reconcileRecoveredInstallations() {
        try {
            installationRecoveryIssue = settleRecoveredPackages(context, recoveredPackageMarkers)
                    ? "An earlier Android installation is unresolved; Fleet remains connected, further package changes are paused"
                    : "";
        } catch (Exception e) {
            installationRecoveryIssue = "Installer recovery pending (" + e.getClass().getSimpleName()
                    + "); Fleet remains connected, further package changes are paused";
        }
    }

    /**
     * Guards pair, resume and holdInstallation. It throws while the startup recovery message is
     * set, or while any live marker uses the "yf-broadcast" backend, whose outcome the shown code
     * settles only by comparing installed versions during recovery.
     */
    void requireInstallerSettled() throws java.io.IOException {
        if (!installationRecoveryIssue.isEmpty()) {
            throw new java.io.IOException(installationRecoveryIssue);
        }
        SharedPreferences prefs = Store.prefs(context);
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith("fleetInstall:")) {
                continue;
            }
            // The limit of 3 keeps further colons inside the deployment id: "fleetInstall:g1:a:b"
            // gives generation "g1" and id "a:b". Keys that split into fewer parts are skipped
            // here but rejected with an exception during recovery.
            String[] parts = key.split(":", 3);
            if (parts.length != 3) {
                continue;
            }
            String generation = parts[1];
            String deploymentId = parts[2];
            if ("yf-broadcast".equals(prefs.getString(
                    "fleet:" + generation + ":installBackend:" + deploymentId, ""))) {
                throw new java.io.IOException("Manufacturer update outcome is pending; further package changes are paused");
            }
        }
    }

    /**
     * Locked on the class, so only one construction runs at a time. A failed construction leaves
     * instance null, so the next call tries again, and the exception is rethrown after its stage
     * is recorded.
     */
    static synchronized FleetRuntime get(Context context) throws Exception {
        if (instance == null) {
            try {
                recoveryStage = "reading saved Fleet state";
                instance = new FleetRuntime(context.getApplicationContext());
                recoveryFailure = "";
            } catch (Exception e) {
                recoveryFailure = "Fleet recovery stopped while " + recoveryStage
                        + " (" + e.getClass().getSimpleName() + "). Do not clear data or re-pair.";
                throw e;
            }
        }
        return instance;
    }

    private FleetRuntime(Context context) throws Exception {
        this.context = context;
        // AtomicFile writes through a ".bak" backup, which is why read below also checks for that
        // file before treating the record as absent.
        File file = new File(context.getFilesDir(), "fleet-environments-v1");
        AtomicFile atomic = new AtomicFile(file);
        // Gives the store raw bytes. read returns null only when neither the record nor its backup
        // exists, and replace verifies what was written.
        store = new FleetRecordStore(new FleetRecordStore.Disk() {
            @Override
            public byte[] read() throws Exception {
                try (java.io.InputStream in = atomic.openRead();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    // The file is read in 4 KiB blocks. The size check runs before each write, so
                    // the buffer never exceeds 65,536 bytes: with 63,000 bytes held, a full
                    // 4,096-byte block gives 67,096 and throws.
                    byte[] block = new byte[4096];
                    int read;
                    while ((read = in.read(block)) != -1) {
                        if (buffer.size() + read > 65536) {
                            throw new java.io.IOException("Fleet record too large");
                        }
                        buffer.write(block, 0, read);
                    }
                    return buffer.toByteArray();
                } catch (FileNotFoundException e) {
                    // A missing file is only acceptable when no record or backup exists at all.
                    if (file.exists() || new File(file + ".bak").exists()) {
                        throw e;
                    }
                    // Null tells the store that nothing was ever saved, which sends the
                    // constructor to migrateLegacy.
                    return null;
                }
            }
            @Override
            public void replace(byte[] bytes) throws Exception {
                // Declared outside the try so that failWrite can roll back a partly written file
                // when write or sync throws.
                FileOutputStream out = null;
                try {
                    out = atomic.startWrite();
                    out.write(bytes);
                    // Syncing before finishWrite puts the bytes on storage before the new file
                    // replaces the old record.
                    out.getFD().sync();
                    atomic.finishWrite(out);
                } catch (Throwable e) {
                    if (out != null) atomic.failWrite(out);
                    throw e;
                }
                // Reads the record back through the same read path and compares it byte for byte.
                // A mismatch throws even though the new file is already in place.
                if (!java.util.Arrays.equals(bytes, read())) {
                    throw new java.io.IOException("Fleet record verification failed");
                }
            }
        });
        FleetEnvironmentSession.Snapshot snapshot = store.read();
        recoveryStage = "loading the saved Fleet credential";
        if (snapshot == null) {
            // Migration runs only when the store holds no record. If it throws, construction
            // fails, and the legacy preferences it reads are kept for a later attempt.
            snapshot = migrateLegacy(context);
        }
        if (snapshot != null && snapshot.state == FleetEnvironmentSession.State.ACTIVE) {
            // Fails early if the saved credential cannot be decrypted.
            DeviceCredential.decrypt(snapshot);
        }
        recoveryStage = "checking an unfinished Android installation";
        // Collects the per-generation "fleetInstall:" markers and the unprefixed "installPackage:"
        // and "uninstallPackage:" keys before the session exists, so recovery sees only what an
        // earlier process left.
        for (String key : Store.prefs(context).getAll().keySet()) {
            if (key.startsWith("fleetInstall:") || key.startsWith("installPackage:")
                    || key.startsWith("uninstallPackage:")) {
                recoveredPackageMarkers.add(key);
            }
        }
        // Runs before the session is built. Its result only sets the recovery message and never
        // stops construction.
        reconcileRecoveredInstallations();
        recoveryStage = "restoring the saved Fleet connection";
        // Clearing at startup means a remote session recorded by an earlier process is not carried
        // into this one. A failed commit aborts construction.
        clearRemoteSession();
        // The snapshot passed here can be null when nothing was saved and no legacy credential
        // existed.
        session = new FleetEnvironmentSession(
                new FleetEnvironmentSession.Origins(FleetEnvironmentConfig.origins()), store,
                new FleetEnvironmentSession.Lifecycle() {
                    @Override
                    public void activateBinding(FleetEnvironmentSession.Snapshot snapshot)
                            throws Exception {
                        gate.activateBinding(snapshot);
                    }

                    @Override
                    public void quiesceFleetWork() throws Exception {
                        clearRemoteSession();
                        context.stopService(new Intent(
                                context, ScreenShareService.class));
                        gate.quiesceFleetWork();
                        for (String key : Store.prefs(context).getAll().keySet()) {
                            if (key.startsWith("fleetInstall:")
                                    || key.startsWith("installPackage:")
                                    || key.startsWith("uninstallPackage:")) {
                                throw new java.io.IOException("An installation outcome is still unresolved;"
                                        + " switching remains disconnected");
                            }
                        }
                    }
                },
                snapshot);
        if (snapshot != null && snapshot.state == FleetEnvironmentSession.State.ACTIVE) {
            // Passes both the saved snapshot's generation and the generation the session now
            // reports.
            CaptureRecovery.restored(this.context, snapshot.generation, snapshot().generation);
        }
        if (snapshot != null && snapshot.state == FleetEnvironmentSession.State.ACTIVE) {
            // Uses the same "fleet:<generation>:log:" key that Work.log builds, and keeps only the
            // last 16,000 characters: a 16,050-character log is cut with substring(50).
            String log = Store.prefs(context).getString("fleet:" + snapshot.generation + ":log:", "");
            log += "\n" + Instant.now() + "  Saved Fleet connection restored; " + (installationRecoveryIssue.isEmpty()
                    ? "startup installer recovery completed" : installationRecoveryIssue);
            Store.prefs(context).edit().putString("fleet:" + snapshot().generation + ":log:",
                    log.substring(Math.max(0, log.length() - 16000))).commit();
        }
        SharedPreferences preferences = Store.prefs(this.context);
        // Runs only when the saved lifecycle generation matches the restored one. An event still
        // "started" from an earlier process is rewritten with the current time, so it no longer
        // reads as a running capture.
        if (snapshot != null && snapshot.state == FleetEnvironmentSession.State.ACTIVE
                && snapshot.generation.equals(preferences.getString(
                "captureLifecycleGeneration", ""))) {
            String event = preferences.getString("captureLifecycleEvent", "not-started");
            SharedPreferences.Editor editor = preferences.edit().putString(
                    "captureLifecycleGeneration", snapshot().generation);
            if ("started".equals(event)) {
                editor.putString("captureLifecycleEvent", "process-restarted-capture-not-restored")
                        .putLong("captureLifecycleAt", System.currentTimeMillis());
            }
            editor.commit();
        }
    }

    /**
     * Removes all three remote-session keys in one commit. A failed commit throws, which aborts
     * either construction or quiescing.
     */
    private void clearRemoteSession() throws java.io.IOException {
        if (!Store.prefs(context).edit().remove("remoteSession")
                .remove("remoteSessionUntil").remove("remoteSessionGeneration").commit()) {
            throw new java.io.IOException("Cannot clear remote session");
        }
    }

    /**
     * Returns null when no legacy credential exists. It refuses an origin outside the configured
     * set, or a device without a ready administrator, and leaves the legacy keys untouched. It
     * builds a PAIRING snapshot with a new random generation to encrypt against, then an ACTIVE
     * copy with the same generation, and proves a decrypt round trip before writing anything.
     */
    private FleetEnvironmentSession.Snapshot migrateLegacy(Context context) throws Exception {
        SharedPreferences prefs = Store.prefs(context);
        String encrypted = prefs.getString("deviceCredential", "");
        if (encrypted.isEmpty()) return null;
        String origin = prefs.getString("serverUrl", "");
        if (!FleetEnvironmentConfig.origins().containsValue(origin) || !Store.administratorReady(context)) {
            throw new java.io.IOException("Legacy enrollment needs review; original state preserved");
        }
        String credential = DeviceCredential.decryptLegacy(encrypted);
        FleetEnvironmentSession.Snapshot pairing = FleetEnvironmentSession.stored(
                FleetEnvironmentConfig.environment(origin), origin, UUID.randomUUID().toString(),
                FleetEnvironmentSession.State.PAIRING, "");
        String migrated = DeviceCredential.encrypt(pairing, credential);
        FleetEnvironmentSession.Snapshot active = FleetEnvironmentSession.stored(
                pairing.environment, origin, pairing.generation, FleetEnvironmentSession.State.ACTIVE, migrated);
        if (!credential.equals(DeviceCredential.decrypt(active))) {
            throw new java.io.IOException("Legacy migration verification failed");
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Copies each legacy command entry under the environment name. substring(8) drops the
        // 8-character "command:" prefix, so "command:abc" becomes "fleetCommand:<ENV>:abc". Any
        // value that is not a Long aborts the whole migration.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith("command:")) {
                if (!(entry.getValue() instanceof Long)) {
                    throw new java.io.IOException("Invalid legacy command history");
                }
                editor.putLong("fleetCommand:" + pairing.environment.name()
                        + ":" + entry.getKey().substring(8), (Long) entry.getValue());
            }
        }
        // History is committed before the record. If store.commit then fails, the next start finds
        // no record and migrates again, rewriting the same command keys.
        if (!editor.commit()) {
            throw new java.io.IOException("Legacy command history migration failed");
        }
        store.commit(active);
        return active;
    }

    /**
     * Returns true when any earlier leftover cannot be confirmed. Settled entries are removed as
     * they are found, and storage failures throw to the caller.
     */
    private static boolean settleRecoveredPackages(Context context, Set<String> recoveredKeys) throws Exception {
        SharedPreferences prefs = Store.prefs(context);
        boolean unresolved = false;
        for (String key : prefs.getAll().keySet()) {
            if (!recoveredKeys.contains(key)) {
                continue;
            }
            if (key.startsWith("installPackage:")) {
                // For the unprefixed key, the value is a package name. Every own session for it is
                // abandoned, and the entry stays unresolved while any own session exists, whatever
                // its package.
                cancelRecoveredSession(context, prefs.getString(key, ""), -1);
                if (!context.getPackageManager().getPackageInstaller().getMySessions().isEmpty()) {
                    unresolved = true;
                    continue;
                }
                String deploymentId = key.substring("installPackage:".length());
                if (!prefs.edit().remove(key).remove("installVersion:" + deploymentId)
                        .remove("installSession:" + deploymentId).commit()) {
                    throw new java.io.IOException("Legacy installation settlement storage failed");
                }
                continue;
            }
            // This unprefixed form is always counted as unresolved, and this method never removes
            // it.
            if (key.startsWith("uninstallPackage:")) {
                unresolved = true;
                continue;
            }
            if (!key.startsWith("fleetInstall:")) {
                continue;
            }
            String[] parts = key.split(":", 3);
            if (parts.length != 3) {
                throw new java.io.IOException("Malformed installation ownership");
            }
            String keyPrefix = "fleet:" + parts[1] + ":";
            String deploymentId = parts[2];
            String installedPackage = prefs.getString(keyPrefix + "installPackage:" + deploymentId, "");
            String replacedPackage = prefs.getString(keyPrefix + "uninstallPackage:" + deploymentId, "");
            // For the "yf-broadcast" backend, the entry is settled only when a positive expected
            // version was recorded and the installed version equals it, or when this app's own
            // package reports a higher one. With 120 expected, 120 settles; 121 settles only for
            // the own package; a missing package stays unresolved.
            if ("yf-broadcast".equals(prefs.getString(
                    keyPrefix + "installBackend:" + deploymentId, ""))) {
                boolean settled = false;
                try {
                    android.content.pm.PackageInfo installed = context.getPackageManager()
                            .getPackageInfo(installedPackage, 0);
                    // getLongVersionCode exists from API 28; older releases expose only the int
                    // versionCode.
                    long version = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                            ? installed.getLongVersionCode() : installed.versionCode;
                    long expected = prefs.getLong(keyPrefix + "installVersion:" + deploymentId, -1);
                    settled = expected > 0 && (version == expected
                            || context.getPackageName().equals(installedPackage) && version > expected);
                } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                }
                if (settled) {
                    if (!clearInstallation(context, deploymentId, parts[1])) {
                        throw new java.io.IOException("Manufacturer install settlement storage failed");
                    }
                } else {
                    unresolved = true;
                }
                continue;
            }
            // With a recorded, non-negative session id, that session is abandoned, and the entry
            // is settled once the installer no longer reports the id. A negative stored id never
            // settles by this route.
            boolean settled = false;
            if (!installedPackage.isEmpty() && prefs.contains(keyPrefix + "installSession:" + deploymentId)) {
                int sessionId = prefs.getInt(keyPrefix + "installSession:" + deploymentId, -1);
                if (sessionId >= 0) {
                    cancelRecoveredSession(context, installedPackage, sessionId);
                }
                settled = sessionId >= 0 && context.getPackageManager()
                        .getPackageInstaller().getSessionInfo(sessionId) == null;
            }
            // When no session id was recorded and no package is being replaced, the entry is
            // settled only when this app holds no installer sessions at all.
            if (!installedPackage.isEmpty() && replacedPackage.isEmpty()
                    && !prefs.contains(keyPrefix + "installSession:" + deploymentId)) {
                // No session ID was recorded: cancel any own session for the package.
                cancelRecoveredSession(context, installedPackage, -1);
                settled = context.getPackageManager()
                        .getPackageInstaller().getMySessions().isEmpty();
            }
            // A replacement counts as settled once the replaced package is gone. While it is still
            // installed, the result of the earlier checks stands.
            if (!replacedPackage.isEmpty()) {
                try {
                    context.getPackageManager().getPackageInfo(replacedPackage, 0);
                } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                    settled = true;
                }
            }
            // A failed clearing commit throws, which reconcileRecoveredInstallations turns into a
            // pending message.
            if (settled) {
                if (!clearInstallation(context, deploymentId, parts[1])) {
                    throw new java.io.IOException("Installation settlement storage failed");
                }
            } else {
                unresolved = true;
            }
        }
        return unresolved;
    }

    /**
     * A negative sessionId matches every own session for the package. Abandon failures are
     * ignored, so callers judge the result by listing sessions again.
     */
    private static void cancelRecoveredSession(Context context, String packageName, int sessionId) {
        if (packageName.isEmpty()) return;
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
            if ((sessionId < 0 || sessionId == session.getSessionId())
                    && packageName.equals(session.getAppPackageName())) {
                try {
                    installer.abandonSession(session.getSessionId());
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * A manual escape when recovery is stuck. It requires a ready administrator, an open
     * maintenance window, and remoteConfiguration not set to true.
     */
    static synchronized void cancelPendingInstallations(Context context) throws Exception {
        SharedPreferences prefs = Store.prefs(context);
        if (!Store.administratorReady(context)
                || prefs.getLong("maintenanceUntil", 0) <= System.currentTimeMillis()
                || Boolean.TRUE.equals(prefs.getAll().get("remoteConfiguration"))) {
            throw new SecurityException("Local administrator maintenance required");
        }
        // With no instance, the stage name alone is not enough; a failure must also have been
        // recorded at that stage.
        boolean recoveryStuck = instance != null ? !instance.installationRecoveryIssue.isEmpty()
                : "checking an unfinished Android installation".equals(recoveryStage)
                && !recoveryFailure.isEmpty();
        if (!recoveryStuck) {
            throw new java.io.IOException("Installation recovery is not applicable");
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Abandons every session this app owns, not only recorded ones, then checks that none
        // remain.
        for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
            installer.abandonSession(session.getSessionId());
        }
        if (!installer.getMySessions().isEmpty()) {
            throw new java.io.IOException("Android installation cancellation is still pending");
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Unprefixed install keys are removed together with their version and session keys, and
        // unprefixed uninstall keys alone. A per-generation marker is removed only for a
        // session-based install with a package and no replacement; "yf-broadcast" and replacement
        // entries are left as they are.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("installPackage:")) {
                String deploymentId = key.substring("installPackage:".length());
                editor.remove(key).remove("installVersion:" + deploymentId)
                        .remove("installSession:" + deploymentId);
            }
            if (key.startsWith("uninstallPackage:")) editor.remove(key);
            if (!key.startsWith("fleetInstall:")) {
                continue;
            }
            String[] parts = key.split(":", 3);
            if (parts.length != 3) {
                throw new java.io.IOException("Malformed installation ownership");
            }
            String keyPrefix = "fleet:" + parts[1] + ":";
            String deploymentId = parts[2];
            if ("yf-broadcast".equals(prefs.getString(keyPrefix + "installBackend:" + deploymentId, ""))
                    || prefs.getString(keyPrefix + "installPackage:" + deploymentId, "").isEmpty()
                    || !prefs.getString(keyPrefix + "uninstallPackage:" + deploymentId, "").isEmpty()) {
                continue;
            }
            // Removes only the marker and its package, version and session keys.
            editor.remove(key)
                    .remove(keyPrefix + "installPackage:" + deploymentId)
                    .remove(keyPrefix + "installVersion:" + deploymentId)
                    .remove(keyPrefix + "installSession:" + deploymentId);
        }
        // All removals land in one commit. After it, the runtime is fetched and its recovery
        // message recomputed, which may construct the instance.
        if (!editor.commit()) {
            throw new java.io.IOException("Installation cancellation could not be saved");
        }
        get(context).reconcileRecoveredInstallations();
    }

    FleetEnvironmentSession.Snapshot snapshot() { return session.snapshot(); }
    boolean active() { return snapshot().state == FleetEnvironmentSession.State.ACTIVE; }
    /**
     * Counts stored credentials and the legacy preference credential, so a device that still needs
     * migration also counts as enrolled.
     */
    boolean hasHistory() {
        return store.hasCredentials() || !Store.prefs(context).getString("deviceCredential", "").isEmpty();
    }
    /**
     * True only when disconnected and the store still holds a credential for the current snapshot.
     */
    boolean canResume() { return !active() && store.credential(snapshot()) != null; }

    /**
     * Reuses the saved credential in a fresh pairing for the same environment. Decrypting the
     * ACTIVE candidate first proves the credential is readable before pairing completes. On any
     * failure the pairing is cancelled, a cancel error is ignored, and the original exception is
     * rethrown.
     */
    synchronized void resume(boolean verified) throws Exception {
        if (!verified) throw new SecurityException("Local administrator authentication required");
        requireInstallerSettled();
        FleetEnvironmentSession.Snapshot selected = snapshot();
        String credential = store.credential(selected);
        if (credential == null) throw new java.io.IOException("No saved credential for this environment");
        FleetEnvironmentSession.Snapshot pairing = session.beginSwitch(selected.environment);
        try {
            FleetEnvironmentSession.Snapshot active = FleetEnvironmentSession.stored(
                    pairing.environment, pairing.origin, pairing.generation,
                    FleetEnvironmentSession.State.ACTIVE, credential);
            DeviceCredential.decrypt(active);
            session.completePairing(pairing, credential);
        } catch (Exception failure) {
            try { session.cancelPairing(pairing); } catch (Exception ignored) {}
            throw failure;
        }
    }

    Work open() throws Exception { return open(snapshot()); }
    Work open(FleetEnvironmentSession.Snapshot binding) throws Exception { return new Work(binding); }
    /**
     * Rejects work aimed at a generation other than the current one, such as a request started
     * before re-pairing.
     */
    Work openGeneration(String generation) throws Exception {
        FleetEnvironmentSession.Snapshot current = snapshot();
        if (!current.generation.equals(generation)) throw new java.io.IOException("Stale Fleet generation");
        return open(current);
    }

    /**
     * An unpaired device may pair only with the bootstrap environment, and a paired one only with
     * its current environment.
     */
    synchronized JSONObject pair(FleetEnvironmentSession.Environment environment, String manualPin,
            boolean verified) throws Exception {
        if (!verified) throw new SecurityException("Local administrator authentication required");
        requireInstallerSettled();
        FleetEnvironmentSession.Snapshot current = snapshot();
        if (current.environment == null && environment != FleetEnvironmentConfig.bootstrap()) {
            throw new SecurityException("Use the installation link for the selected environment");
        }
        if (current.environment != null && current.environment != environment) {
            throw new SecurityException("Environment switching is not enabled on this build");
        }
        // Only a PIN of exactly four digits persists and sends an installation identity: "0427"
        // does, while "04271" sends null.
        String identity = manualPin.matches("[0-9]{4}") ? InstallationIdentity.persist(context) : null;
        FleetEnvironmentSession.Snapshot pairing = session.beginSwitch(environment);
        try {
            JSONObject response = FleetConnection.pair(pairing.origin, manualPin, identity);
            activate(pairing, response);
            return response;
        } catch (Exception failure) {
            try { session.cancelPairing(pairing); } catch (Exception ignored) {}
            throw failure;
        }
    }

    /**
     * Only for a device with no active binding and no saved or legacy credential. The nonce and
     * the identity must each be exactly 43 characters from letters, digits, underscore and hyphen,
     * and the identity must equal the saved installIdentity.
     */
    synchronized JSONObject automatic(JSONObject link, String identity) throws Exception {
        if (active() || hasHistory()) throw new java.io.IOException("Controller already enrolled");
        if (!Store.administratorReady(context)) {
            throw new SecurityException("Set a local administrator password before automatic enrollment");
        }
        String origin = AutomaticEnrollmentOrigin.resolve(link.optString("origin", ""));
        String nonce = link.getString("nonce");
        if (!nonce.matches("[A-Za-z0-9_-]{43}") || !identity.matches("[A-Za-z0-9_-]{43}")
                || !identity.equals(Store.prefs(context).getString("installIdentity", ""))) {
            throw new java.io.IOException("Installation identity is not saved or link is invalid");
        }
        FleetEnvironmentSession.Snapshot pairing =
                session.beginSwitch(FleetEnvironmentConfig.environment(origin));
        try {
            // The origin is recorded on the pairing before the network call.
            session.enrollmentOrigin(pairing, origin);
            JSONObject response = FleetConnection.enroll(origin, nonce, identity);
            SharedPreferences prefs = Store.prefs(context);
            // Keeps an existing target, or sets the default one. The label joins name, site and
            // location with missing fields left blank, so "Tablet 7 / North / " when location is
            // absent. It opens a maintenance window of 5 × 60,000 = 300,000 ms.
            if (!prefs.edit().putString("target", prefs.getString("target", "io.quavilio.rtdb"))
                    .putString("fleetLabel", response.optString("name", "") + " / "
                            + response.optString("siteName", "") + " / "
                            + response.optString("location", ""))
                    .putLong("maintenanceUntil", System.currentTimeMillis() + 5 * 60_000L)
                    .putBoolean("automaticEnrollment", true).commit()) {
                throw new java.io.IOException("Enrollment setup save failed");
            }
            activate(pairing, response);
            return response;
        } catch (Exception failure) {
            try { session.cancelPairing(pairing); } catch (Exception ignored) {}
            throw failure;
        }
    }

    /**
     * The token's format is checked before it is encrypted to the pairing's binding. A bad token
     * throws, so the callers cancel the pairing.
     */
    private void activate(FleetEnvironmentSession.Snapshot pairing, JSONObject response) throws Exception {
        String token = response.getString("token");
        if (!token.matches("[A-Za-z0-9_-]{43}")) throw new java.io.IOException("Invalid credential");
        session.completePairing(pairing, DeviceCredential.encrypt(pairing, token));
    }

    synchronized void disconnect(boolean verified) throws Exception {
        if (!verified) throw new SecurityException("Local administrator authentication required");
        session.disconnect();
    }

    /**
     * The marker is committed before the Work is registered, so a crash after the commit leaves a
     * marker for startup recovery instead of an untracked install.
     */
    void holdInstallation(String deploymentId, Work work) throws Exception {
        requireInstallerSettled();
        work.check();
        String key = "fleetInstall:" + work.binding.generation + ":" + deploymentId;
        if (!Store.prefs(context).edit().putBoolean(key, true).commit()) {
            throw new java.io.IOException("Cannot persist installation ownership");
        }
        synchronized (installations) { installations.put(key, work); }
    }

    /**
     * Null when this process does not hold the installation, for example after a restart.
     */
    Work installation(String deploymentId, String generation) {
        synchronized (installations) {
            return installations.get("fleetInstall:" + generation + ":" + deploymentId);
        }
    }

    /**
     * Preferences are cleared first. If that commit fails, the Work stays held and its lease stays
     * open, so the marker and the running work stay consistent.
     */
    void finishInstallation(String deploymentId, String generation) {
        String key = "fleetInstall:" + generation + ":" + deploymentId;
        if (!clearInstallation(context, deploymentId, generation)) {
            return;
        }
        Work work;
        synchronized (installations) { work = installations.remove(key); }
        if (work != null) work.close();
    }

    /**
     * Reads the staged path and document URI before removing them, so the staged file can still be
     * found. The recovery pause is cleared only when its reason is "APK installation", and staging
     * is discarded only after a successful commit.
     */
    private static boolean clearInstallation(
            Context context, String deploymentId, String generation) {
        String prefix = "fleet:" + generation + ":";
        SharedPreferences prefs = Store.prefs(context);
        String staged = prefs.getString(prefix + "installPath:" + deploymentId, "");
        String documentUri = prefs.getString(prefix + "installUri:" + deploymentId, "");
        SharedPreferences.Editor editor = prefs.edit()
                .remove("fleetInstall:" + generation + ":" + deploymentId)
                .remove(prefix + "installPackage:" + deploymentId)
                .remove(prefix + "installVersion:" + deploymentId)
                .remove(prefix + "installSession:" + deploymentId)
                .remove(prefix + "uninstallPackage:" + deploymentId)
                .remove(prefix + "installBackend:" + deploymentId)
                .remove(prefix + "installPath:" + deploymentId)
                .remove(prefix + "installUri:" + deploymentId);
        if ("APK installation".equals(prefs.getString("recoveryPauseReason", ""))) {
            editor.remove("recoveryPauseReason").remove("recoveryPauseUntil");
        }
        boolean committed = editor.commit();
        if (committed && !staged.isEmpty()) {
            YfApkStaging.discardRecorded(context, staged, documentUri);
        }
        return committed;
    }

    /**
     * Locked on the class like get. With no instance, it clears only preferences and staging,
     * because no Work can be held.
     */
    static synchronized void finishTerminalInstallation(
            Context context, String deploymentId, String generation) {
        if (instance != null) instance.finishInstallation(deploymentId, generation);
        else clearInstallation(context, deploymentId, generation);
    }

    /**
     * Each Work holds one gate lease and gives cancel as its callback, so quiescing the gate
     * disconnects every connection it opened.
     */
    final class Work implements AutoCloseable {
        final FleetEnvironmentSession.Snapshot binding;
        private final FleetWorkGate.Lease lease;
        private final Set<HttpsURLConnection> connections = new HashSet<>();
        private boolean cancelled;
        private boolean closed;

        Work(FleetEnvironmentSession.Snapshot binding) throws Exception {
            this.binding = binding;
            // The lease is taken before the constructor returns, so every Work exists only while
            // holding one.
            lease = gate.acquire(binding, binding.generation, this::cancel);
        }

        synchronized void check() throws java.io.IOException {
            // Fails after cancel or close, or when the gate no longer treats the lease as current.
            if (cancelled || closed || !lease.isCurrent()) {
                throw new java.io.IOException("Stale Fleet work");
            }
        }

        /**
         * Disconnects open connections but keeps them tracked and keeps the lease; close releases
         * both.
         */
        synchronized void cancel() {
            cancelled = true;
            for (HttpsURLConnection connection : connections) connection.disconnect();
        }

        /**
         * Only paths under "/api/device/" without ".." are allowed, so "/api/device/../admin" is
         * rejected. Redirects are not followed, so the request stays on the binding's origin. The
         * credential is decrypted for each connection, and the connection is tracked until release
         * or close.
         */
        synchronized HttpsURLConnection connect(String path) throws Exception {
            check();
            if (!path.startsWith("/api/device/") || path.contains("..")) {
                throw new java.io.IOException("Invalid Fleet path");
            }
            HttpsURLConnection connection =
                    (HttpsURLConnection) new URL(binding.origin + path).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("X-Fleet-Generation", binding.generation);
            connection.setRequestProperty("Authorization", "Bearer " + DeviceCredential.decrypt(binding));
            connections.add(connection);
            return connection;
        }

        synchronized void release(HttpsURLConnection connection) {
            connections.remove(connection);
            connection.disconnect();
        }

        /**
         * Gives the same layout the runtime uses: key("installPackage", "d1") with generation g1
         * is "fleet:g1:installPackage:d1".
         */
        String key(String namespace, String name) {
            return "fleet:" + binding.generation + ":" + namespace + ":" + name;
        }

        /**
         * Keyed by environment name, not generation, so command history spans re-pairings in the
         * same environment; migrateLegacy writes the same form.
         */
        String commandKey(String commandId) {
            return "fleetCommand:" + binding.environment.name() + ":" + commandId;
        }

        /**
         * Returns the session only when it belongs to this generation and its expiry is still in
         * the future; otherwise it returns an empty string.
         */
        String remoteSession() throws Exception {
            check();
            SharedPreferences prefs = Store.prefs(context);
            return binding.generation.equals(prefs.getString("remoteSessionGeneration", ""))
                    && prefs.getLong("remoteSessionUntil", 0) > System.currentTimeMillis()
                    ? prefs.getString("remoteSession", "") : "";
        }

        void log(String message) throws Exception {
            check();
            SharedPreferences prefs = Store.prefs(context);
            String key = key("log", "");
            String value = prefs.getString(key, "") + "\n" + Instant.now() + "  " + message;
            // Keeps the last 16,000 characters. A failed commit throws instead of silently
            // dropping the entry.
            if (!prefs.edit().putString(key, value.substring(Math.max(0, value.length() - 16000))).commit()) {
                throw new java.io.IOException("Fleet log storage failed");
            }
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                for (HttpsURLConnection connection : connections) connection.disconnect();
                connections.clear();
                lease.close();
            }
        }

    }
}
