/*
 * Polls the Fleet server on each heartbeat tick for the remote session and the pending commands.
 * A live session is stored for this generation and removed otherwise; then capture recovery, the
 * diagnostic uploads and the stored results still waiting to be sent get their turn. Each command
 * not yet in the command history is recorded there and run on the agent's own thread under its
 * own Work, so a long command such as an APK download never holds up the heartbeat. Every command
 * reports succeeded or failed with a short text, except an uninstall or a PackageInstaller
 * install: their Work is held by FleetRuntime until the result receiver reports Android's answer.
 */
package au.com.quavilio.controller;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteAgent {
    private final Context context;
    /** One thread, so commands run one at a time in the order the server sent them. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    RemoteAgent(Context context) { this.context = context; }

    void poll(FleetRuntime.Work work) throws Exception {
        JSONObject reply = RemoteTransport.request(work, "/api/device/remote/poll", new JSONObject());
        SharedPreferences prefs = Store.prefs(context);
        JSONObject session = reply.optJSONObject("session");
        // The three keys change in one commit, so Work.remoteSession never reads a mixed session.
        SharedPreferences.Editor editor = session == null
                ? prefs.edit().remove("remoteSession").remove("remoteSessionUntil")
                        .remove("remoteSessionGeneration")
                : prefs.edit().putString("remoteSession", session.getString("id"))
                        .putLong("remoteSessionUntil", session.getLong("until"))
                        .putString("remoteSessionGeneration", work.binding.generation);
        if (!editor.commit()) throw new IOException("Cannot save remote session");
        CaptureRecovery.onSession(context, work);
        ControllerDiagnostics.retry(context, work);
        // RemoteTransport.result keeps a result whose upload failed; it is sent again here and
        // dropped once the server accepts it or answers 409.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(work.key("pendingResult", ""))) continue;
            try {
                RemoteTransport.request(work, "/api/device/remote/result",
                        new JSONObject((String) entry.getValue()));
            } catch (RemoteTransport.Rejected e) {
                if (e.status != HttpsURLConnection.HTTP_CONFLICT) continue;
            } catch (Exception ignored) {
                continue;
            }
            prefs.edit().remove(entry.getKey()).commit();
        }
        JSONArray commands = reply.optJSONArray("commands");
        for (int i = 0; commands != null && i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            String key = work.commandKey(command.getString("id"));
            if (prefs.contains(key)) continue;
            // Recorded before it runs, so a command is never run twice, even after a restart.
            if (!prefs.edit().putLong(key, System.currentTimeMillis()).commit()) {
                throw new IOException("Command history storage failed");
            }
            String generation = work.binding.generation;
            executor.execute(() -> run(generation, command));
        }
    }

    /** Interrupts a running command; queued ones are dropped. */
    void close() { executor.shutdownNow(); }

    private void run(String generation, JSONObject command) {
        String id = command.optString("id");
        FleetRuntime runtime;
        FleetRuntime.Work work;
        try {
            runtime = FleetRuntime.get(context);
            work = runtime.openGeneration(generation);
        } catch (Exception stale) {
            // Re-paired or disconnected since the poll: the command belongs to no current binding.
            return;
        }
        try {
            String state = "succeeded";
            String text;
            try {
                JSONObject payload = command.optJSONObject("payload");
                text = execute(work, id, command.getString("type"),
                        payload == null ? new JSONObject() : payload);
            } catch (Exception e) {
                state = "failed";
                text = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            // A failed installation has closed the Work it held, so the outcome goes out under its
            // own; on failure the stored copy is sent again by a later poll.
            if (text != null) {
                try (FleetRuntime.Work reporting = runtime.openGeneration(generation)) {
                    RemoteTransport.result(context, reporting, id, state, text);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // A Work held for an installation stays open until its receiver finishes it.
            if (runtime.installation(id, generation) != work) work.close();
        }
    }

    /** @return the result text, or null when a receiver reports later or it was already sent. */
    private String execute(FleetRuntime.Work work, String id, String type, JSONObject payload)
            throws Exception {
        SharedPreferences prefs = Store.prefs(context);
        switch (type) {
            case "apps":
                AppManagement.collect(context, work, id);
                return "App inventory sent";
            case "select-app":
                AppManagement.selectTarget(context, work, payload);
                return "Display app set to " + payload.getString("packageName");
            case "uninstall":
                AppManagement.uninstall(context, work, id, payload);
                return null;
            case "permissions":
                return ControllerPermissions.report(context);
            case "logs":
                RemoteTransport.request(work, "/api/device/remote/logs",
                        DeviceLogs.collect(context, work, id));
                return "Logs sent";
            case "diagnostics":
                ControllerDiagnostics.collect(context, work, id, payload.optBoolean("history"));
                // collect keeps the record when the transfer failed; retry sends it later.
                return prefs.contains(work.key("pendingDiagnostic", id))
                        ? "Diagnostic archive saved; transfer waiting for connection"
                        : "Diagnostic archive sent";
            case "recovery": {
                boolean enabled = payload.getBoolean("enabled");
                work.check();
                // Enabling also clears targetSelectionPaused, as the local toggle on Apps does.
                if (!prefs.edit().putBoolean("recoveryEnabled", enabled)
                        .putInt("recoveryDelaySeconds", payload.getInt("delaySeconds"))
                        .putBoolean("targetSelectionPaused",
                                !enabled && prefs.getBoolean("targetSelectionPaused", false))
                        .putBoolean("reportNow", true).commit()) {
                    throw new IOException("Recovery setting could not be saved");
                }
                return "Automatic recovery " + (enabled ? "enabled" : "disabled");
            }
            case "configuration": {
                long minutes = payload.getLong("minutes");
                work.check();
                // Zero leaves a window that has just expired, which HeartbeatService.maintain
                // closes within a second before returning to the display app.
                if (!prefs.edit().putLong("maintenanceUntil",
                                System.currentTimeMillis() + minutes * 60_000L)
                        .putBoolean("remoteConfiguration", minutes > 0)
                        .putBoolean("reportNow", true).commit()) {
                    throw new IOException("Maintenance could not be saved");
                }
                // MainActivity opens Settings only while the generation is still current.
                if ("settings".equals(payload.optString("destination"))) {
                    context.startActivity(new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("configurationDestination", "settings")
                            .putExtra("fleetGeneration", work.binding.generation));
                }
                return minutes > 0 ? "Remote maintenance open for " + minutes + " minutes"
                        : "Maintenance ended";
            }
            case "reboot": {
                if (YfManufacturer.rebootAvailable(context)) {
                    YfManufacturer.reboot(context);
                    return "Manufacturer reboot requested";
                }
                DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
                if (!policy.isDeviceOwnerApp(context.getPackageName())) {
                    throw new Exception("Reboot requires Device Owner or compatible enabled manufacturer reboot support");
                }
                // Reported first, because the reboot ends this process.
                RemoteTransport.result(context, work, id, "succeeded", "Device Owner reboot requested");
                policy.reboot(new ComponentName(context, AdminReceiver.class));
                return null;
            }
            case "install":
                return install(work, id, payload);
            case "administrator-reset":
                work.check();
                // The reset time is what AdministratorReset reports as lastReset.
                Store.resetAdministrator(context, payload.getString("revision"),
                        payload.getString("salt"), payload.getString("hash"), Instant.now().toString());
                return "Administrator password reset";
            case "input": {
                if (work.remoteSession().isEmpty()) throw new Exception("No live remote session");
                RemoteControlService service = RemoteControlService.active;
                if (service == null) throw new Exception("Remote control service is disconnected");
                service.input(payload.getString("action"), (float) payload.optDouble("x", 0),
                        (float) payload.optDouble("y", 0), (float) payload.optDouble("x2", 0),
                        (float) payload.optDouble("y2", 0), payload.optString("text", ""));
                return "Input sent";
            }
            default:
                throw new Exception("Unsupported command " + type);
        }
    }

    /**
     * Downloads and checks the APK, then hands it to the manufacturer installer (Controller only,
     * without platform installer authority) or to a PackageInstaller session whose result goes to
     * InstallResultReceiver. The package and version keys are written first in both cases, because
     * the receiver and startup recovery settle the installation against them.
     */
    private String install(FleetRuntime.Work work, String id, JSONObject payload) throws Exception {
        FleetRuntime runtime = FleetRuntime.get(context);
        File file = File.createTempFile("fleet-install-", ".apk", context.getCacheDir());
        try {
            RemoteTransport.installProgress(work, id, "downloading");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long size;
            HttpsURLConnection connection = RemoteTransport.connect(work, payload.getString("path"));
            try {
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("APK download unavailable (HTTP " + connection.getResponseCode() + ")");
                }
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file)) {
                    size = ApkDownload.copy(in, out, digest);
                }
            } finally {
                work.release(connection);
            }
            if (size != payload.getLong("size") || !String.format("%064x",
                    new BigInteger(1, digest.digest())).equalsIgnoreCase(payload.getString("sha256"))) {
                throw new IOException("Downloaded APK does not match its size or SHA-256");
            }
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                    file.getAbsolutePath(), DeploymentPreflight.signingFlags());
            if (info == null || !info.packageName.equals(payload.getString("packageName"))
                    || AppManagement.version(info) != payload.getLong("versionCode")) {
                throw new IOException("APK package or version does not match the deployment");
            }
            DeploymentPreflight.verifyUpdate(context, info);
            boolean own = context.getPackageName().equals(info.packageName);
            boolean manufacturer = own && !DeploymentPreflight.platformInstaller(context)
                    && YfManufacturer.silentInstallAvailable(context);
            work.check();
            SharedPreferences.Editor journal = Store.prefs(context).edit()
                    .putString(work.key("installPackage", id), info.packageName)
                    .putLong(work.key("installVersion", id), AppManagement.version(info));
            // Automatic recovery stays off while Android replaces the app, for at most ten
            // minutes; clearing the installation ends the pause as soon as the outcome is known.
            if (!manufacturer) journal.putString("recoveryPauseReason", "APK installation")
                    .putLong("recoveryPauseUntil", System.currentTimeMillis() + 600_000L);
            if (!journal.commit()) throw new IOException("Installation storage failed");
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            int session = -1;
            boolean committed = false;
            try {
                if (manufacturer) {
                    YfSilentInstaller.install(context, work, id, file, info);
                    return "Manufacturer installation requested; awaiting installed-version verification";
                }
                DeploymentPreflight.check(context, file.length(), true, -1);
                runtime.holdInstallation(id, work);
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(info.packageName);
                params.setSize(file.length());
                session = installer.createSession(params);
                if (!Store.prefs(context).edit().putInt(work.key("installSession", id), session).commit()) {
                    throw new IOException("Installation storage failed");
                }
                try (PackageInstaller.Session writer = installer.openSession(session);
                        InputStream in = new FileInputStream(file)) {
                    try (OutputStream out = writer.openWrite("base.apk", 0, file.length())) {
                        byte[] buffer = new byte[65536];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            work.check();
                            out.write(buffer, 0, read);
                        }
                        writer.fsync(out);
                    }
                    // The extras name the command and generation whose keys the receiver reads.
                    PendingIntent callback = PendingIntent.getBroadcast(context, id.hashCode(),
                            new Intent(context, InstallResultReceiver.class)
                                    .setAction("au.com.quavilio.controller.INSTALL." + id)
                                    .putExtra("commandId", id)
                                    .putExtra("fleetGeneration", work.binding.generation),
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                    RemoteTransport.installProgress(work, id, "installing");
                    // A Controller replacing itself is verified after restart through this record.
                    if (own) ControllerUpgradeRecord.prepare(context, work, id, AppManagement.version(info));
                    work.check();
                    // A session that has reached commit is left to the receiver, even if commit
                    // throws.
                    committed = true;
                    writer.commit(callback.getIntentSender());
                }
                return null;
            } catch (Exception e) {
                if (!committed) {
                    if (session >= 0) {
                        try { installer.abandonSession(session); } catch (RuntimeException ignored) { }
                    }
                    runtime.finishInstallation(id, work.binding.generation);
                }
                throw e;
            }
        } finally {
            file.delete();
        }
    }
}
