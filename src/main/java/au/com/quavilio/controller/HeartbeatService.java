/*
 * Runs as a foreground service with two single-thread schedulers. One checks every second whether
 * a stored maintenance window has expired; if it has, it ends the window and brings the controller
 * back to the front. The other runs the heartbeat tick. Each tick opens a FleetRuntime.Work and
 * polls the remote agent, and when a report is due it posts a JSON status of ownership, kiosk,
 * recovery, capture and network state to the fleet server. A successful report schedules the next
 * one a minute later, failures back off exponentially, and every tick reschedules itself through
 * RemoteCadence.
 */
package au.com.quavilio.controller;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class HeartbeatService extends Service {
    // Last heartbeat failure, empty while the connection works.
    static volatile String connectionFailure = "";
    /**
     * tick reschedules itself from its finally block, so ticks never overlap on this single
     * thread.
     */
    private ScheduledExecutorService executor;
    /**
     * Kept separate from the heartbeat thread so maintenance expiry is still checked every second
     * while a tick waits on the network.
     */
    private ScheduledExecutorService maintenanceExecutor;
    private RemoteAgent remote;
    private ManufacturerFrames manufacturerFrames;
    /**
     * Consecutive failed ticks, capped at 4; zero means no failure since the last successful
     * report.
     */
    private int failures;
    /**
     * Elapsed-realtime deadline for the next report, which keeps counting through deep sleep and
     * ignores wall-clock changes.
     */
    private volatile long nextReport;

    public static void start(Context context) {
        // Nothing starts until the device administrator is ready, and a RuntimeException from
        // startForegroundService is logged by class name instead of reaching the caller.
        if (!Store.administratorReady(context)) return;
        try { context.startForegroundService(new Intent(context, HeartbeatService.class)); }
        catch (RuntimeException e) {
            Store.log(context, "Reporting service unavailable: "
                    + e.getClass().getSimpleName());
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel has to exist before the foreground notification below can be posted on it.
        manager.createNotificationChannel(new NotificationChannel("fleet",
                "Fleet Annunciator reporting", NotificationManager.IMPORTANCE_LOW));
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = new Notification.Builder(this, "fleet")
                .setContentTitle("Quavilio Controller")
                .setContentText("Annunciator monitoring and maintenance recovery active")
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setContentIntent(intent).setOngoing(true).build();
        // A service started with startForegroundService has to call startForeground soon after,
        // otherwise the system treats it as an error.
        startForeground(1, note);
        Store.log(this, "Fleet reporting service started");
        remote = new RemoteAgent(this);
        manufacturerFrames = new ManufacturerFrames(this);
        maintenanceExecutor = Executors.newSingleThreadScheduledExecutor();
        // Runs at once, then one second after each run finishes.
        maintenanceExecutor.scheduleWithFixedDelay(this::maintain, 0, 1, TimeUnit.SECONDS);
        executor = Executors.newSingleThreadScheduledExecutor();
        // Scheduled only once here; each tick schedules the next from its finally block.
        executor.schedule(this::tick, 1, TimeUnit.SECONDS);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Report on the next tick instead of waiting out a previous backoff.
        nextReport = 0L;
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // shutdownNow interrupts a running task, and tick checks isShutdown before rescheduling,
        // so the heartbeat loop ends here.
        if (executor != null) executor.shutdownNow();
        if (maintenanceExecutor != null) maintenanceExecutor.shutdownNow();
        if (remote != null) remote.close();
        try { ControllerDiagnostics.close(); } catch (RuntimeException ignored) { }
        if (manufacturerFrames != null) manufacturerFrames.close();
        super.onDestroy();
    }

    private void maintain() {
        try {
            SharedPreferences p = Store.prefs(this);
            long until = p.getLong("maintenanceUntil", 0L);
            // An until of zero means no window is set.
            if (until > 0L && until <= System.currentTimeMillis()) {
                // The maintenance window has expired: end it and request a prompt report.
                if (!p.edit().putLong("maintenanceUntil", 0L)
                        .putBoolean("remoteConfiguration", false)
                        .putBoolean("reportNow", true).commit()) return;
                // commit is synchronous; if it fails the method returns, and the next loop retries
                // before anything is restored. The controller is brought to the front only when
                // restoreTarget returns false, the stored active flag is set and the app is device
                // owner; NEW_TASK is needed to start an activity from a service.
                if (!AppManagement.restoreTarget(this) && p.getBoolean("active", false)
                        && getSystemService(DevicePolicyManager.class)
                                .isDeviceOwnerApp(getPackageName())) {
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
        } catch (RuntimeException ignored) {
            // The next one-second loop retries.
        }
    }

    private void tick() {
        boolean remoteSession = false;
        boolean remotePolled = false;
        try {
            SharedPreferences p = Store.prefs(this);
            long until = p.getLong("maintenanceUntil", 0L);
            FleetRuntime runtime = FleetRuntime.get(this);
            // An inactive runtime skips the tick, but the finally block still reschedules it.
            if (!runtime.active()) return;
            // Reconciliation runs only when a report is due, under the same condition as the
            // report below, and before the work is opened.
            if (SystemClock.elapsedRealtime() >= nextReport
                    || p.getBoolean("reportNow", false)) runtime.reconcileRecoveredInstallations();
            // The work is closed at the end of every tick, whether or not a report was sent.
            try (FleetRuntime.Work work = runtime.open()) {
                DeviceLogs.prepare(this, work);
                ControllerDiagnostics.tick(this, work);
                // A failed poll does not stop the heartbeat.
                try {
                    remote.poll(work);
                    remotePolled = true;
                    // Both flags feed RemoteCadence.delay in the finally block; a failed poll
                    // leaves them false.
                    remoteSession = !work.remoteSession().isEmpty();
                } catch (Exception e) {
                    remoteSession = false;
                }
                if (SystemClock.elapsedRealtime() >= nextReport
                        || p.getBoolean("reportNow", false)) {
                    // Reports only once a device credential is stored.
                    if (!DeviceCredential.decrypt(work.binding).isEmpty()) {
                    // reportNow is cleared before the report is built, so a failing report falls
                    // back to the backoff instead of retrying every tick.
                    p.edit().remove("reportNow").commit();
                    JSONObject json = new JSONObject();
                    json.put("fleetGeneration", work.binding.generation);
                    try {
                        // An outstanding installation recovery issue is reported in place of the
                        // upgrade record status; an exception from either gives the fixed message.
                        json.put("controllerUpdateStatus",
                                runtime.installationRecoveryIssue().isEmpty()
                                        ? ControllerUpgradeRecord.status(this, work)
                                        : runtime.installationRecoveryIssue());
                    } catch (Exception ignored) {
                        json.put("controllerUpdateStatus",
                                "Update verification unavailable; saved pairing retained");
                    }
                    try {
                        // Left out of the report when the descriptor cannot be built.
                        json.put("administratorReset", AdministratorReset.descriptor(this, work));
                    } catch (Exception ignored) { }
                    json.put("permissionAudit", true);
                    json.put("targetAppConfiguration", true);
                    DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
                    json.put("appUninstall", dpm.isDeviceOwnerApp(getPackageName()));
                    json.put("appInventory", true);
                    json.put("logCollection", true);
                    json.put("diagnosticArchives", true);
                    json.put("logcatAccess", DeviceLogs.deviceWideReady(this, work));
                    json.put("logcatCollection", "accessible-android-diagnostic-archive");
                    json.put("readLogsPermissionGranted",
                            DeviceLogs.readLogsPermissionGranted(this));
                    json.put("owner", dpm.isDeviceOwnerApp(getPackageName()));
                    json.put("manufacturerReboot", YfManufacturer.rebootAvailable(this));
                    json.put("kiosk",
                            getSystemService(ActivityManager.class).getLockTaskModeState()
                                    == ActivityManager.LOCK_TASK_MODE_LOCKED);
                    // Wall-clock comparison: the window is in effect while until lies in the
                    // future, and an unset until reads as false.
                    boolean maintenance = until > System.currentTimeMillis();
                    json.put("maintenance", maintenance);
                    json.put("androidVersion", Build.VERSION.RELEASE);
                    json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                    json.put("controllerVersion", getPackageManager()
                            .getPackageInfo(getPackageName(), 0).versionName);
                    json.put("targetPackage", p.getString("target", ""));
                    json.put("uptimeSeconds", SystemClock.elapsedRealtime() / 1000L);
                    json.put("screenCapture", ScreenShareService.ready
                            || RemoteControlService.unattendedCaptureAvailable()
                            || YfManufacturer.captureAvailable(this));
                    json.put("remoteControl", RemoteControlService.active != null);
                    json.put("installPermission", getPackageManager().canRequestPackageInstalls()
                            || YfManufacturer.silentInstallAvailable(this));
                    json.put("manufacturer", YfManufacturer.diagnostics(this));
                    json.put("captureCapabilities", CaptureCapabilities.read(this));
                    json.put("recoveryEnabled", p.getBoolean("recoveryEnabled", false));
                    json.put("recoveryConfiguration", true);
                    json.put("recoveryDelaySeconds", p.getInt("recoveryDelaySeconds", 5));
                    json.put("configurationMode", maintenance);
                    // Rounds up to whole seconds: 1_500 ms left gives (1_500 + 999) / 1_000 = 2, 1
                    // ms gives 1, and an expired or unset window ends at 0 after the max.
                    long maintenanceRemaining = Math.max(0L,
                            (until - System.currentTimeMillis() + 999L) / 1000L);
                    json.put("configurationRemainingSeconds", maintenanceRemaining);
                    // Empty when no window is in effect.
                    json.put("configurationSource", maintenance
                            ? (p.getBoolean("remoteConfiguration", false)
                                    ? "remote" : "local administrator") : "");
                    // Same rounding: a pause 200 ms from ending reports 1 second.
                    long pause = p.getLong("recoveryPauseUntil", 0L) - System.currentTimeMillis();
                    json.put("recoveryPauseRemainingSeconds", Math.max(0L, (pause + 999L) / 1000L));
                    // Without a RemoteControlService instance the stored state is replaced by a
                    // fixed text.
                    json.put("recoveryState", RemoteControlService.active == null
                            ? "accessibility unavailable"
                            : p.getString("recoveryState", "starting"));
                    json.put("foregroundPackage", p.getString("foregroundPackage", ""));
                    json.put("recoveries", p.getInt("recoveries", 0));
                    json.put("lastRecovery", p.getLong("lastRecovery", 0L));
                    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    // Ethernet wins over Wi-Fi when both transports are present; null
                    // capabilities, as with no active network, report offline.
                    json.put("network", capabilities == null ? "offline"
                            : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            ? "ethernet" : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            ? "wifi" : "other");
                    report(work, json.toString());
                    // Only a completed report clears the failure text and the streak.
                    connectionFailure = "";
                    // Logged only when a failure streak ends.
                    if (failures > 0) {
                        Store.log(this, "Fleet heartbeat connection restored");
                        try { work.log("Fleet heartbeat connection restored"); }
                        catch (Exception ignored) { }
                    }
                    failures = 0;
                    // Next routine report one minute later.
                    nextReport = SystemClock.elapsedRealtime() + 60_000L;
                    // Stored as local date and time text.
                    p.edit().putString("lastReport", DateFormat.getDateTimeInstance()
                            .format(new Date())).commit();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the whole tick lands here except a poll failure, which is handled
            // above.
            connectionFailure = "Fleet heartbeat failed: " + e.getClass().getSimpleName();
            // Only the first failure of a streak is logged and recorded as an incident.
            if (failures == 0) {
                Store.log(this, connectionFailure);
                ControllerDiagnostics.incident();
            }
            // Example: the first failure gives failures 1 and a delay of 30_000 << 1 = 60 s, then
            // 120 s and 240 s; from the fourth failure on, 480 s is capped to 300 s.
            failures = Math.min(4, failures + 1);
            // Exponential backoff, capped at five minutes.
            nextReport = SystemClock.elapsedRealtime()
                    + Math.min(300_000L, 30_000L << failures);
        } finally {
            // After onDestroy the executor is shut down and would reject the task, so the loop
            // stops. The gap between ticks comes from RemoteCadence; nextReport only decides
            // whether a tick reports.
            if (!executor.isShutdown()) {
                executor.schedule(this::tick,
                        RemoteCadence.delay(remoteSession, remotePolled), TimeUnit.MILLISECONDS);
            }
        }
    }

    private void report(FleetRuntime.Work work, String json) throws Exception {
        // The connection comes from the work and is always handed back through work.release in the
        // finally block.
        HttpsURLConnection connection = work.connect("/api/device/heartbeat");
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, so a redirect response fails the heartbeat as a non-200
            // code.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Sends the exact Content-Length without buffering the body.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server rejected heartbeat");
            }
            // Read at most a bounded amount of the response body.
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[1_024];
                int total = 0;
                for (int count; (count = stream.read(buffer)) != -1;) {
                    total += count;
                    // The body is drained but discarded; reading stops once more than 16 KiB has
                    // arrived, at most one 1 KiB buffer past that limit.
                    if (total > 16 * 1_024) break;
                }
            }
            // Runs after the response is consumed; an exception from it fails the heartbeat like a
            // transport error.
            work.check();
        } catch (Exception e) {
            // Logged to the work only on the first failure of a streak, like the local log in
            // tick; logging errors are ignored so the original exception propagates.
            if (failures == 0) {
                try { work.log("Fleet heartbeat failed: " + e.getClass().getSimpleName()); }
                catch (Exception ignored) { }
            }
            throw e;
        } finally {
            work.release(connection);
        }
    }
}
