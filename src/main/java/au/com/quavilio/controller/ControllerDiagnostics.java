/*
 * Runs a DiagnosticService cached per device generation, raises incidents on each tick and uploads
 * collected archives to the remote API in checksummed parts. collect saves a pendingDiagnostic
 * record in preferences before uploading, and retry walks those records, so a transfer cut off by
 * a lost connection restarts later from its first part. upload removes the record and releases the
 * archive only after the completion request succeeds. Incidents come from a rising recoveries
 * counter, a newer crash or ANR exit, a failed earlier capture or incident(), and tick keeps at
 * most one preservation running.
 */
package au.com.quavilio.controller;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import au.com.quavilio.diagnostics.AndroidDiagnostics;
import au.com.quavilio.diagnostics.DiagnosticCollector;
import au.com.quavilio.diagnostics.DiagnosticService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ControllerDiagnostics {
    private static DiagnosticService service;
    private static String generation = "";
    private static Future<Path> incidentCapture;
    private static volatile boolean incidentPending;
    /**
     * Lowercase two-digit hex per byte: bytes 0x0a and 0xff give "0aff", and a SHA-256 digest
     * gives 64 characters.
     */
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
    /**
     * Rebuilt only when no service exists or the binding generation changed; generation is set
     * after create succeeds, so a failed create leaves service null and the next call tries again.
     */
    synchronized private static DiagnosticService service(Context context, FleetRuntime.Work work) throws Exception {
        work.check();
        if (service == null || !generation.equals(work.binding.generation)) {
            if (service != null) service.close();
            service = null;
            String credential = DeviceCredential.decrypt(work.binding);
            // The id is the SHA-256 of the environment name, a colon and the decrypted credential;
            // upload recomputes it the same way to locate the exports folder.
            String serviceId = hex(MessageDigest.getInstance("SHA-256").digest(
                    (work.binding.environment.name() + ':' + credential).getBytes("UTF-8")));
            String key = work.key("log", "");
            service = AndroidDiagnostics.create(context, serviceId, Arrays.asList(credential),
                    (event, message) -> Store.log(context, "Diagnostics " + event + ": " + message),
                    () -> LogCapture.redact(Store.prefs(context).getString(key, ""), credential));
            generation = work.binding.generation;
        }
        // Sampling follows diagnosticSampling (default on) on every call, so a changed preference
        // takes effect on the next tick or upload.
        if (Store.prefs(context).getBoolean("diagnosticSampling", true)) service.startSampling(120_000);
        else service.stopSampling();
        return service;
    }
    static void tick(Context context, FleetRuntime.Work work) {
        try {
            // Any failure, including a failed binding check, is swallowed, so tick never throws to
            // its caller.
            DiagnosticService svc = service(context, work);
            SharedPreferences pref = Store.prefs(context);
            int recoveries = pref.getInt("recoveries", 0);
            // The stored count defaults to the current one, so the first tick flags nothing; with
            // 2 stored and 3 current an incident is flagged and 3 saved.
            if (recoveries > pref.getInt("diagnosticRecoveries", recoveries)) incidentPending = true;
            pref.edit().putInt("diagnosticRecoveries", recoveries).apply();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<ApplicationExitInfo> exits =
                        context.getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(
                                context.getPackageName(), 0, 1);
                if (!exits.isEmpty()) {
                    ApplicationExitInfo exit = exits.get(0);
                    long last = pref.getLong("diagnosticExitSeen", 0);
                    // Only the newest exit is read; its timestamp is stored whatever the reason so
                    // each exit is judged once, and only ANR, crash or native crash raise an
                    // incident.
                    if (exit.getTimestamp() > last) {
                        if (exit.getReason() == ApplicationExitInfo.REASON_ANR
                                || exit.getReason() == ApplicationExitInfo.REASON_CRASH
                                || exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE)
                            incidentPending = true;
                        pref.edit().putLong("diagnosticExitSeen", exit.getTimestamp()).apply();
                    }
                }
            }
            if (incidentCapture != null && incidentCapture.isDone()) {
                // A capture that ended with an exception re-raises the flag so the next tick tries
                // again.
                try { incidentCapture.get(); } catch (Exception ignored) { incidentPending = true; }
                incidentCapture = null;
            }
            // Flags raised while a preservation is running wait until it finishes.
            if (incidentPending && incidentCapture == null) {
                incidentCapture = svc.preserveIncident();
                incidentPending = false;
            }
        } catch (Exception ignored) {
        }
    }
    static void incident() { incidentPending = true; }
    /**
     * Clearing generation makes the next service() call build a fresh instance.
     */
    synchronized static void close() {
        if (service != null) service.close();
        service = null;
        generation = "";
    }
    static void collect(Context context, FleetRuntime.Work work, String requestId, boolean history)
            throws Exception {
        DiagnosticService svc = service(context, work);
        // Each wait is capped at nine minutes; a timeout throws before any pending record is
        // written.
        Path archive = history ? svc.faultHistory().get(9, TimeUnit.MINUTES)
                : svc.collect(DiagnosticCollector.Mode.FULL_DIAGNOSTICS).get(9, TimeUnit.MINUTES);
        work.check();
        JSONObject pending = new JSONObject()
                .put("id", requestId).put("path", archive.toString()).put("history", history);
        // The record is committed before the first transfer so retry can find it; an IOException
        // from upload leaves it for later, other failures propagate.
        if(!Store.prefs(context).edit().putString(work.key("pendingDiagnostic", requestId), pending.toString()).commit())
            throw new IOException("Diagnostic upload state could not be saved");
        try { upload(context, work, pending); }
        catch (IOException ignored) { work.check(); Store.log(context, "Diagnostic archive saved; transfer waiting for connection"); }
    }
    static void retry(Context context, FleetRuntime.Work work) {
        for (Map.Entry<String, ?> entry : Store.prefs(context).getAll().entrySet()) {
            // Only records under this binding's pendingDiagnostic key prefix, the same one collect
            // used, are retried.
            if (!entry.getKey().startsWith(work.key("pendingDiagnostic", ""))) continue;
            try { upload(context, work, new JSONObject((String) entry.getValue())); }
            catch (RemoteTransport.Rejected e) {
                // A 409 rejection or a missing archive drops the record for good; any other
                // failure keeps it for the next retry.
                if (e.status == HttpURLConnection.HTTP_CONFLICT) Store.prefs(context).edit().remove(entry.getKey()).commit();
            } catch (NoSuchFileException orphaned) {
                Store.prefs(context).edit().remove(entry.getKey()).commit();
            } catch (Exception ignored) { }
        }
    }
    /**
     * Fills the buffer unless the stream ends, so every part but the last is full size; it returns
     * 0 only at end of stream with nothing read.
     */
    private static int readChunk(InputStream input, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int read = input.read(buffer, total, buffer.length - total);
            if (read < 0) break;
            if (read == 0) continue;
            total += read;
        }
        return total;
    }
    private static void upload(Context context, FleetRuntime.Work work, JSONObject pending)
            throws Exception {
        work.check();
        DiagnosticService svc = service(context, work);
        String requestId = pending.getString("id");
        Path archive = Paths.get(pending.getString("path")).toAbsolutePath().normalize();
        String credential = DeviceCredential.decrypt(work.binding);
        String serviceId = hex(MessageDigest.getInstance("SHA-256").digest(
                (work.binding.environment.name() + ':' + credential).getBytes("UTF-8")));
        Path exportRoot = context.getFilesDir().toPath().resolve("diagnostics-v2").resolve(serviceId)
                .resolve("exports").toAbsolutePath().normalize();
        // The archive must sit directly in files/diagnostics-v2/<serviceId>/exports and not be a
        // symbolic link, or upload stops with SecurityException.
        if (!exportRoot.equals(archive.getParent()) || Files.isSymbolicLink(archive))
            throw new SecurityException("Invalid diagnostic archive path");
        MessageDigest archiveDigest = MessageDigest.getInstance("SHA-256");
        // Parts are 48 KiB: a 100000-byte archive goes as parts 0 and 1 of 49152 bytes and part 2
        // of 1696, leaving parts = 3 and bytes = 100000.
        int parts = 0; long bytes = 0; int partSize = 48 * 1024;
        try (InputStream input = Files.newInputStream(archive)) {
            byte[] buffer = new byte[partSize];
            int read;
            while ((read = readChunk(input, buffer)) > 0) {
                work.check();
                byte[] part = Arrays.copyOf(buffer, read);
                archiveDigest.update(part); bytes += read;
                // Each part carries its index and its own SHA-256 while archiveDigest covers the
                // whole file; a failure part-way leaves the record so a retry resends from part 0.
                RemoteTransport.request(work, "/api/device/remote/logs/part",
                        new JSONObject().put("id", requestId).put("part", parts++)
                                .put("data", Base64.encodeToString(part, Base64.NO_WRAP))
                                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(part))));
            }
        }
        // The completion request describes the archive by part count, byte total and whole-file
        // SHA-256, and carries the log prepared by LogCapture.controllerLog.
        JSONObject complete = new JSONObject()
                .put("id", requestId).put("deviceTime", System.currentTimeMillis())
                .put("log", LogCapture.controllerLog(
                        Store.prefs(context).getString(work.key("log", ""), ""), credential))
                .put("androidLogcat", "")
                .put("logcatScope", "ZIP diagnostics: accessible Android sources; per-source results in manifest.json")
                .put("logcatTruncated", false).put("logcatError", "")
                .put("logcatWindow", "Complete collected archive; Android buffer retention and source access still apply")
                .put("diagnostics", new JSONObject().put("controllerVersion",
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName))
                .put("archive", new JSONObject().put("format", "zip").put("parts", parts).put("bytes", bytes)
                        .put("sha256", hex(archiveDigest.digest())));
        RemoteTransport.request(work, "/api/device/remote/logs", complete);
        work.check();
        // The record is removed and the archive released only after the completion request
        // returns.
        Store.prefs(context).edit().remove(work.key("pendingDiagnostic", requestId)).commit();
        svc.release(archive);
    }
}
