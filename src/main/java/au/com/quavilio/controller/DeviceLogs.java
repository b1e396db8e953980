/*
 * Builds a diagnostics JSON: device facts, the Controller's own redacted log and an Android logcat
 * excerpt limited to records after a per-generation boundary. prepare writes a random UUID marker
 * into the log buffers, dumps logcat and hands it to LogCapture to form a Baseline, kept in the
 * static history that the synchronized methods share. logcat reuses that history, dumps the latest
 * 1000 records with the same buffers and scope, and passes them to LogCapture.snapshot. Each step
 * rechecks the Work and an eight-second deadline.
 */
package au.com.quavilio.controller;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class DeviceLogs {
    /**
     * Bit n selects log id n, as startLogcat tests with 1 << id: bits 0, 3 and 4 are set, value
     * 25; the value 1 used elsewhere is bit 0 alone.
     */
    private static final int ALL_BUFFERS = 0b11001; // main, system and crash
    /**
     * One shared record, read and replaced only inside synchronized methods; null means no
     * boundary is currently held.
     */
    private static History history;
    private static final class History {
        final String generation; final boolean permission; final LogCapture.Baseline baseline;
        /**
         * since is the wall-clock time the boundary was kept; limitation gathers text explaining
         * any reduced scope and is empty when there is none.
         */
        final long since; final String limitation;
        History(String generation, boolean permission, LogCapture.Baseline baseline,
                long since, String limitation) {
            this.generation = generation; this.permission = permission; this.baseline = baseline;
            this.since = since; this.limitation = limitation;
        }
    }

    static boolean readLogsPermissionGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_LOGS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The guard fails when the Work is no longer valid or the nanoTime deadline has passed;
     * LogCapture receives it so long reads stop at the same limit.
     */
    private static LogCapture.Guard guard(FleetRuntime.Work w, long deadline) {
        return () -> {
            w.check();
            if (System.nanoTime() >= deadline) throw new IOException("Android log collection timed out");
        };
    }

    /** Reports device-wide readiness for the current generation only; it does not start capture work. */
    static synchronized boolean deviceWideReady(Context c, FleetRuntime.Work w) {
        return history != null && history.generation.equals(w.binding.generation) &&
                history.baseline != null && history.baseline.deviceWide && readLogsPermissionGranted(c);
    }

    /** Establishes a boundary before logcat starts. This never requests privileges automatically. */
    static synchronized void prepare(Context c, FleetRuntime.Work w) throws Exception {
        prepare(c, w, System.nanoTime() + 8_000_000_000L);
    }

    /**
     * Reuses history when both generation and READ_LOGS state are unchanged; otherwise tries in
     * order the three-buffer boundary with current permission, the three-buffer boundary app-only,
     * then the main buffer app-only.
     */
    private static void prepare(Context c, FleetRuntime.Work w, long deadline) throws Exception {
        w.check();
        boolean permission = readLogsPermissionGranted(c);
        if (history != null && history.generation.equals(w.binding.generation) &&
                history.permission == permission) return;
        // Never present one epoch as still valid while replacing it with another.
        history = null;
        LogCapture.Baseline baseline = null;
        String limitation = "";
        // The main/system/crash boundary adapter runs only on Android 8.1 (API 27) and 11 (API 30);
        // elsewhere only the main-buffer fallback below is attempted.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1 && Build.VERSION.SDK_INT != Build.VERSION_CODES.R)
            limitation = "Main/system/crash boundary adapter is supported on Android 8.1 and 11. ";
        else try {
            // Interruption is rethrown with the flag restored; other failures first recheck the
            // Work, so a cancelled job surfaces as cancellation rather than as a reduced scope.
            baseline = startBaseline(w, ALL_BUFFERS, permission, deadline);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw e;
        } catch (Exception e) { w.check(); limitation = "Requested scope reduced: buffer boundaries or privileged-reader access could not be verified. "; }

        // The app-only retry is only worth trying when the first attempt used READ_LOGS; without
        // permission that attempt was already app-only.
        if (baseline == null && (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.R) && permission) {
            try { baseline = startBaseline(w, ALL_BUFFERS, false, deadline); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw e; }
            catch (Exception e) { w.check(); }
        }
        // If the main-only attempt also fails, history keeps a null baseline with the limitation,
        // and the next logcat call discards it and retries.
        if (baseline == null) try {
            baseline = startBaseline(w, 1, false, deadline);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw e;
        } catch (Exception e) { w.check(); limitation += "Android baseline unavailable; no Android history exported."; }
        w.check();

        // A permission change while the baseline was taken invalidates it.
        if (permission != readLogsPermissionGranted(c)) throw new IOException("Log permission changed during baseline");
        history = new History(w.binding.generation, permission, baseline,
                System.currentTimeMillis(), limitation);
    }

    private static LogCapture.Baseline startBaseline(FleetRuntime.Work w, int requested,
            boolean permission, long deadline)
            throws Exception {
        LogCapture.Guard guard = guard(w, deadline); guard.check();
        String boundary = UUID.randomUUID().toString(); int pid = android.os.Process.myPid();
        // On API 30 and for main-only requests only Log.i is used; otherwise log ids 0, 3 and 4
        // are each written through println_native by reflection, and a non-Integer or non-positive
        // result aborts.
        if (requested == 1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            // Only the public writer is used here, which marks the main buffer.
            if (Log.i("FleetLogBoundary", boundary) <= 0)
                throw new IOException("Main log boundary write unavailable");
        } else {
            Method hidden = Log.class.getMethod("println_native", int.class, int.class,
                    String.class, String.class);
            for (int id : new int[] {0, 3, 4}) { // main, system and crash log ids
                guard.check();
                Object result = hidden.invoke(null, id, Log.INFO, "FleetLogBoundary", boundary);
                if (!(result instanceof Integer) || (Integer) result <= 0)
                    throw new IOException("Log buffer boundary write unavailable");
            }
        }
        guard.check();
        Process process = startLogcat(requested, permission, pid, false);
        // API 30 goes to publicBaseline even when all buffers are requested, matching the single
        // main-buffer marker written above.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.R
                ? LogCapture.publicBaseline(process, boundary, pid, requested, permission, guard)
                : LogCapture.baseline(process, boundary, pid, requested, permission, guard);
    }

    /**
     * Builds logcat -d, which dumps and exits, with -b for each selected buffer and -B for binary
     * output. Without permission the dump is filtered to this pid, and bounded adds -t 1000.
     * Example: buffers 1, no permission, bounded gives logcat -d -b main --pid=N -t 1000 -B.
     */
    private static Process startLogcat(int buffers, boolean permission, int pid,
            boolean bounded) throws IOException {
        List<String> command = new ArrayList<>();
        command.add("/system/bin/logcat");
        command.add("-d");
        for (int id : new int[] {0, 3, 4}) // main, system and crash log ids
            if ((buffers & 1 << id) != 0) {
                command.add("-b");
                command.add(id == 0 ? "main" : id == 3 ? "system" : "crash");
            }
        if (!permission) command.add("--pid=" + pid);
        if (bounded) { command.add("-t"); command.add("1000"); }
        command.add("-B");
        return new ProcessBuilder(command).start();
    }

    private static synchronized JSONObject logcat(Context c, FleetRuntime.Work w)
            throws Exception {
        // One deadline covers both the prepare step and the snapshot below.
        long deadline = System.nanoTime() + 8_000_000_000L;
        // A history without a baseline is discarded so this collection tries to establish one again.
        if (history != null && history.baseline == null) history = null;
        prepare(c, w, deadline);
        // scope cannot be null here: prepare either keeps a matching history, assigns a new one,
        // or throws.
        w.check(); History scope = history;
        // Read again here so a grant or revocation during the snapshot is detected before output
        // is used.
        boolean permission = readLogsPermissionGranted(c);
        JSONObject result = new JSONObject().put("androidLogcat", "").put("logcatTruncated", false)
                .put("logcatSince", scope.since)
                .put("logcatWindow", "Android-retained history since verified current-generation baseline; at most latest 1000 records")
                .put("logcatSetup", permission ?
                        "READ_LOGS is granted. Device-wide scope additionally requires a verified current-environment baseline and successful buffer access; otherwise scope is reduced." :
                        "App logs need no extra permission. Device-wide logs need authorized READ_LOGS provisioning, not a runtime prompt. No permissions are changed automatically.")
                .put("logcatScope", scope.baseline == null ? "unavailable" :
                        scope.baseline.deviceWide ? "device-wide OS-permitted main/system/crash" :
                                "app-only Controller process; " + (scope.baseline.buffers == 1 ? "main" : "main/system/crash"))
                .put("logcatLimitation", scope.limitation);
        // With no baseline nothing is exported and the limitation becomes the error text; this
        // history is discarded on the next call.
        if (scope.baseline == null) {
            w.check();
            return result.put("logcatError", scope.limitation);
        }
        try {
            // The decrypted credential becomes the token argument of LogCapture.snapshot, as collect
            // uses it with LogCapture.redact.
            guard(w, deadline).check(); String token = DeviceCredential.decrypt(w.binding);
            // Uses the baseline's buffers, scope and pid so the dump reads the same buffers and
            // filter the boundary was taken with.
            Process process = startLogcat(scope.baseline.buffers, scope.baseline.deviceWide,
                    scope.baseline.pid, true);
            LogCapture snapshot = LogCapture.snapshot(process, scope.baseline, token,
                    guard(w, deadline));
            w.check();
            if (permission != readLogsPermissionGranted(c)) throw new IOException("Log permission changed");
            // logcatTruncated is true when either output was cut or the 1000-record tail may have
            // started after the boundary.
            result.put("androidLogcat", snapshot.output()).put("logcatTruncated", snapshot.truncated || snapshot.sourceTailLimited)
                    .put("logcatSourceTailLimited", snapshot.sourceTailLimited)
                    .put("logcatError", snapshot.output().isEmpty() ? "No exportable Android records retained since baseline" : "");
        } catch (IOException e) {
            // Any I/O failure clears history so the next collection sets a fresh boundary; the
            // Work is checked first so cancellation is not reported as a snapshot failure.
            w.check(); history = null;
            result.put("logcatError", "Android snapshot unavailable; access, format, bounds or collection failed. History baseline will be reset.");
        }
        w.check();
        return result;
    }

    /**
     * Device facts are gathered before logcat runs; the result is the logcat JSON with id, time,
     * log and diagnostics added.
     */
    static JSONObject collect(Context c, FleetRuntime.Work w, String id) throws Exception {
        SharedPreferences sp = Store.prefs(c);
        JSONObject diag = new JSONObject();
        diag.put("androidVersion", Build.VERSION.RELEASE);
        diag.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        diag.put("controllerVersion", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName);
        diag.put("uptimeSeconds", SystemClock.elapsedRealtime() / 1000);
        DevicePolicyManager dpm = c.getSystemService(DevicePolicyManager.class);
        diag.put("owner", dpm.isDeviceOwnerApp(c.getPackageName()));
        // Only full lock-task mode counts as kiosk; screen pinning does not.
        diag.put("kiosk", c.getSystemService(ActivityManager.class).getLockTaskModeState() ==
                ActivityManager.LOCK_TASK_MODE_LOCKED);
        // Screen capture readiness is reported as a diagnostic only.
        diag.put("screenCapture", ScreenShareService.ready ||
                RemoteControlService.unattendedCaptureAvailable() ||
                YfManufacturer.captureAvailable(c));
        diag.put("manufacturer", YfManufacturer.diagnostics(c));
        diag.put("remoteControl", RemoteControlService.active != null);
        diag.put("targetPackage", sp.getString("target", ""));
        diag.put("recoveryEnabled", sp.getBoolean("recoveryEnabled", false));
        diag.put("recoveryState", sp.getString("recoveryState", ""));
        diag.put("recoveries", sp.getInt("recoveries", 0));
        diag.put("lastReport", sp.getString("lastReport", ""));
        w.check();
        // The Controller log is read under the preference key that w.key gives for "log", empty
        // when none is stored.
        String log = sp.getString(w.key("log", ""), "");
        String token = DeviceCredential.decrypt(w.binding); String safe = LogCapture.controllerLog(log, token);
        // logTruncated compares the fully redacted log with controllerLog's result, so any
        // difference between them is reported as truncation.
        return logcat(c, w).put("id", id).put("deviceTime", System.currentTimeMillis())
                .put("log", safe).put("logTruncated", !LogCapture.redact(log, token).equals(safe))
                .put("diagnostics", diag);
    }
}
