/*
 * Tests drive each remote command end to end: a command file is dropped in the FleetServer's
 * commands directory, one RemoteAgent.poll inside an open FleetRuntime.Work picks it up, and the
 * report posted to /api/device/remote/result is awaited and its state and text checked. Each test
 * starts from ProcessState.reset and a freshly paired device with a new RemoteAgent, and closes
 * the agent, plus any remote-control service it connected, afterwards. Two shadows supply what
 * Robolectric lacks: one records the Device Owner reboot, the other installs the package and
 * delivers install and uninstall status to the app's IntentSender. Other checks read
 * SharedPreferences keys or the request bodies the server received.
 */
package au.com.quavilio.controller;

import static au.com.quavilio.controller.MainActivityTest.TARGET;
import static au.com.quavilio.controller.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.util.Base64;
import android.view.accessibility.AccessibilityNodeInfo;

import au.com.quavilio.stubs.FleetServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each remote command from a command file at the Fleet stand-in through RemoteAgent to its
 * outcome, judged by what the stand-in received or what the device holds afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FleetFixture.MappedFile.class, FleetFixture.RealSigningInfo.class,
        RemoteCommandsTest.Reboot.class, RemoteCommandsTest.Installer.class})
public class RemoteCommandsTest {
    // Both come from MainActivityTest helpers, so this class sees the same application and
    // preferences as the app code.
    private final Context context = MainActivityTest.app();
    private final SharedPreferences prefs = MainActivityTest.prefs();
    private FleetServer server;
    private RemoteAgent agent;
    // Set only by tests that connect the remote-control service; it stays null otherwise, which
    // close() checks.
    private ServiceController<RemoteControlService> remoteControl;

    @Before
    public void pairedDevice() throws Exception {
        // Statics must be cleared before pairing and before the agent is built, so both start from
        // a blank process.
        ProcessState.reset();
        // Reboot.admin is a static on the shadow that reset does not touch, so without this a
        // value from an earlier test would survive.
        Reboot.admin = null;
        server = FleetFixture.server();
        FleetFixture.pair(context);
        agent = new RemoteAgent(context);
    }

    @After
    public void close() {
        agent.close();
        if (remoteControl != null) remoteControl.destroy();
    }

    @Test
    public void appsSendsTheInventoryThroughTheHeartbeat() throws Exception {
        install(TARGET, 7);
        drop("a1", "apps", new JSONObject());
        // The test never calls poll() itself; the result is awaited only after HeartbeatService is
        // created, so the heartbeat is what carries the command out.
        ServiceController<HeartbeatService> heartbeat = Robolectric.buildService(HeartbeatService.class).create();
        try {
            assertEquals("App inventory sent", result("a1", "succeeded"));
        } finally {
            heartbeat.destroy();
        }
        JSONObject inventory = new JSONObject(FleetFixture.received("/api/device/remote/apps").get(0));
        assertEquals("a1", inventory.getString("id"));
        JSONArray apps = inventory.getJSONArray("apps");
        JSONObject target = null;
        // The inventory may list more than the target, so the entry is found by packageName.
        for (int i = 0; i < apps.length(); i++) {
            if (TARGET.equals(apps.getJSONObject(i).getString("packageName"))) target = apps.getJSONObject(i);
        }
        // versionCode arrives as a string, the same form app() uses when sending it.
        assertEquals("7", target.getString("versionCode"));
        assertTrue(target.getBoolean("launchable"));
    }

    @Test
    public void selectAppSavesTheTargetAndRefusesAStaleVersion() throws Exception {
        install(TARGET, 7);
        // Version 6 against the installed 7 must fail and leave the saved target untouched.
        assertEquals("App changed, protected or not launchable; refresh inventory",
                run("s1", "select-app", app(TARGET, 6), "failed"));
        assertEquals("", prefs.getString("target", ""));
        assertEquals("Display app set to " + TARGET, run("s2", "select-app", app(TARGET, 7), "succeeded"));
        assertEquals(TARGET, prefs.getString("target", ""));
    }

    @Test
    public void uninstallOnADeviceOwnerReportsThroughItsReceiver() throws Exception {
        install("com.example.old", 3);
        deviceOwner();
        drop("u1", "uninstall", app("com.example.old", 3));
        // poll() returns before the uninstall finishes; the outcome only arrives when the status
        // below is sent to the receiver the app registered.
        poll();
        IntentSender callback = await(() -> shadowOf(context.getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("com.example.old"));
        // Delivering STATUS_SUCCESS by hand plays the part of Android finishing the uninstall.
        status(callback, PackageInstaller.STATUS_SUCCESS);
        assertEquals("Uninstalled com.example.old", result("u1", "succeeded"));
        // The hold is a preference key containing ":uninstallPackage:"; awaited because it is
        // released after the result is reported.
        await(() -> keys(":uninstallPackage:").isEmpty());
    }

    @Test
    public void uninstallThatAndroidRefusesFailsAndReleasesItsHold() throws Exception {
        install("com.example.refused", 3);
        deviceOwner();
        // The Installer shadow throws SecurityException for this package, and its message becomes
        // the failure text.
        assertEquals("Uninstall refused by Android", run("u2", "uninstall", app("com.example.refused", 3), "failed"));
        // A refused call must leave no hold behind under either marker.
        assertTrue(keys(":uninstallPackage:").isEmpty());
        assertTrue(keys("fleetInstall:").isEmpty());
    }

    @Test
    public void permissionsReturnsTheReadinessReport() throws Exception {
        String report = run("p1", "permissions", new JSONObject(), "succeeded");
        assertTrue(report.startsWith("Network reporting: "));
        // No target was saved after pairing, so the app-permissions line reports that none is
        // selected.
        assertTrue(report.contains("Annunciator app permissions: No app selected on Apps."));
    }

    @Test
    public void logsSendsTheRedactedControllerLog() throws Exception {
        String credential;
        try (FleetRuntime.Work work = FleetRuntime.get(context).open()) {
            // The decrypted credential is written into the log on purpose, so the check below
            // proves the sent log replaces it and no field carries it.
            credential = DeviceCredential.decrypt(work.binding);
            work.log("Paired with " + credential);
        }
        assertEquals("Logs sent", run("l1", "logs", new JSONObject(), "succeeded"));
        JSONObject logs = new JSONObject(FleetFixture.received("/api/device/remote/logs").get(0));
        assertEquals("l1", logs.getString("id"));
        assertTrue(logs.getString("log").contains("Paired with [redacted]"));
        assertFalse(logs.toString().contains(credential));
    }

    @Test
    public void diagnosticsSendsTheArchiveInCheckedPartsAndHistoryOnRequest() throws Exception {
        assertEquals("Diagnostic archive sent", run("d1", "diagnostics", new JSONObject(), "succeeded"));
        // archive() also verifies each part's digest and the completion's size and digest before
        // listing entries.
        assertTrue(archive("d1").contains("controller.txt"));
        assertEquals("Diagnostic archive sent",
                run("d2", "diagnostics", new JSONObject().put("history", true), "succeeded"));
        // The fault history holds the first archive among its rolling samples.
        List<String> history = archive("d2");
        assertTrue(history.contains("manifest.json"));
        assertTrue(history.stream().anyMatch(name -> name.startsWith("rolling/")));
    }

    @Test
    public void recoverySavesTheSettingAndAsksForAReport() throws Exception {
        assertEquals("Automatic recovery enabled", run("r1", "recovery",
                new JSONObject().put("enabled", true).put("delaySeconds", 9), "succeeded"));
        assertTrue(prefs.getBoolean("recoveryEnabled", false));
        assertEquals(9, prefs.getInt("recoveryDelaySeconds", 0));
        // reportNow is set so the new setting is reported without waiting for the next regular
        // report.
        assertTrue(prefs.getBoolean("reportNow", false));
    }

    @Test
    public void configurationOpensRemoteMaintenanceAndSettingsAndZeroEndsIt() throws Exception {
        assertEquals("Remote maintenance open for 5 minutes", run("c1", "configuration",
                new JSONObject().put("minutes", 5), "succeeded"));
        // Five minutes is 300000 ms; requiring more than 290000 ms ahead leaves ten seconds of
        // slack for the test's own run time.
        assertTrue(prefs.getLong("maintenanceUntil", 0) > System.currentTimeMillis() + 290_000L);
        assertTrue(prefs.getBoolean("remoteConfiguration", false));

        run("c2", "configuration", new JSONObject().put("minutes", 5).put("destination", "settings"), "succeeded");
        // The settings destination first starts MainActivity, not Settings directly.
        Intent main = shadowOf(MainActivityTest.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Building and starting that activity is what launches the system Settings screen checked
        // next.
        Robolectric.buildActivity(MainActivity.class, main).setup().close();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(MainActivityTest.app()).getNextStartedActivity().getAction());

        // Zero minutes ends maintenance at once and clears the remote-configuration flag.
        assertEquals("Maintenance ended", run("c3", "configuration", new JSONObject().put("minutes", 0), "succeeded"));
        assertTrue(prefs.getLong("maintenanceUntil", 0) <= System.currentTimeMillis());
        assertFalse(prefs.getBoolean("remoteConfiguration", true));
    }

    @Test
    public void rebootReachesTheDeviceOwnerReboot() throws Exception {
        // Without Device Owner the command fails before reaching DevicePolicyManager.
        assertTrue(run("b1", "reboot", new JSONObject(), "failed").startsWith("Reboot requires Device Owner"));
        deviceOwner();
        assertEquals("Device Owner reboot requested", run("b2", "reboot", new JSONObject(), "succeeded"));
        // Awaited because the reboot call may happen after the result is reported.
        assertEquals(new ComponentName(context, AdminReceiver.class), await(() -> Reboot.admin));
    }

    @Test
    public void installCommitsACheckedApkAndRefusesADigestMismatch() throws Exception {
        // The APK is served from the server's data directory under the path the deployment names.
        Path apk = server.data().resolve("apk").resolve("widget.apk");
        FleetFixture.apk(apk, "com.example.widget", 4);
        byte[] bytes = Files.readAllBytes(apk);
        JSONObject deployment = app("com.example.widget", 4).put("size", bytes.length)
                .put("path", "/api/device/remote/apk/widget.apk")
                .put("sha256", sha256(bytes));
        // What a real device has: Device Owner, remote control connected, the target launchable and in front.
        deviceOwner();
        install(TARGET, 1);
        prefs.edit().putString("target", TARGET).commit();
        // The foreground window is made to report TARGET, so the install sees the selected app in
        // front.
        remoteControl = HostedServicesTest.connectRemoteControl();
        AccessibilityNodeInfo front = AccessibilityNodeInfo.obtain();
        front.setPackageName(TARGET);
        shadowOf(remoteControl.get()).setRootInActiveWindow(front);

        // Only sha256 is replaced; copying through toString() leaves deployment itself unchanged
        // for the i2 run.
        assertEquals("Downloaded APK does not match its size or SHA-256", run("i1", "install",
                new JSONObject(deployment.toString()).put("sha256", "00".repeat(32)), "failed"));

        // Must be set before the command runs, because the Installer shadow installs this
        // PackageInfo when the session succeeds.
        Installer.installs = info("com.example.widget", 4);
        drop("i2", "install", deployment);
        poll();
        // "1.4" is the versionName info() builds from version code 4.
        assertEquals("Installed com.example.widget · 1.4 (4)", result("i2", "succeeded"));
        // The install hold is released after the result, so it is awaited rather than checked at
        // once.
        await(() -> keys(":installPackage:").isEmpty());
    }

    @Test
    public void administratorResetMakesTheNewPasswordUnlockMaintenance() throws Exception {
        byte[] salt = new byte[16];
        // The reset must carry the current administratorRevision, and its hash is made with
        // Store.derive from the new password and salt.
        JSONObject reset = new JSONObject().put("revision", prefs.getString("administratorRevision", ""))
                .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .put("hash", Base64.encodeToString(Store.derive("new-administrator-pw", salt), Base64.NO_WRAP));
        assertEquals("Administrator password reset", run("x1", "administrator-reset", reset, "succeeded"));
        // The pairing password no longer authenticates once the reset is applied.
        assertNull(Store.authenticate(context, FleetFixture.PASSWORD));
        // The new password authenticates, and that result is accepted to grant maintenance.
        assertTrue(Store.grantMaintenance(context, Store.authenticate(context, "new-administrator-pw")));
    }

    @Test
    public void inputReachesRemoteControlOnlyDuringALiveSession() throws Exception {
        remoteControl = HostedServicesTest.connectRemoteControl();
        JSONObject tap = new JSONObject().put("action", "tap").put("x", 10).put("y", 20);
        // With no session.json the input is refused and no gesture reaches the service.
        assertEquals("No live remote session", run("t1", "input", tap, "failed"));
        assertTrue(shadowOf(remoteControl.get()).getGesturesDispatched().isEmpty());

        // A session ending a minute from now counts as live.
        session(System.currentTimeMillis() + 60_000L);
        assertEquals("Input sent", run("t2", "input", tap, "succeeded"));
        assertEquals("Input sent", run("t3", "input", new JSONObject().put("action", "back"), "succeeded"));
        // The tap is the only gesture; back goes through performGlobalAction and is checked
        // separately.
        assertEquals(1, shadowOf(remoteControl.get()).getGesturesDispatched().size());
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(remoteControl.get()).getGlobalActionsPerformed());
    }

    @Test
    public void aRepeatedCommandIdRunsOnce() throws Exception {
        JSONObject enable = new JSONObject().put("enabled", true).put("delaySeconds", 5);
        run("r1", "recovery", enable, "succeeded");
        // Switching the flag off by hand shows whether a second r1 would have turned it back on.
        prefs.edit().putBoolean("recoveryEnabled", false).commit();
        drop("r1", "recovery", enable);
        // Commands run in the order handed out (r1 before z1), so once z1 has reported, a second r1 would have too.
        run("z1", "permissions", new JSONObject(), "succeeded");
        // The server must have received exactly one result for r1.
        assertEquals(1, results("r1").size());
        assertFalse(prefs.getBoolean("recoveryEnabled", true));
    }

    @Test
    public void aLiveSessionWritesTheSessionKeysAndTheirEndRemovesThem() throws Exception {
        long until = System.currentTimeMillis() + 60_000L;
        session(until);
        // The poll reads session.json and saves the session into preferences.
        poll();
        assertEquals("s1", prefs.getString("remoteSession", ""));
        assertEquals(until, prefs.getLong("remoteSessionUntil", 0));
        try (FleetRuntime.Work work = FleetRuntime.get(context).open()) {
            // The saved generation must match the current binding, tying the session to this
            // pairing.
            assertEquals(work.binding.generation, prefs.getString("remoteSessionGeneration", ""));
            assertEquals("s1", work.remoteSession());
        }
        // Deleting session.json ends the session at the next poll.
        Files.delete(server.data().resolve("session.json"));
        poll();
        // Every key containing "remoteSession" must be gone, including the until and generation
        // keys.
        assertTrue(keys("remoteSession").isEmpty());
    }

    /** Records the Device Owner reboot, which Robolectric leaves to a missing system service. */
    @Implements(DevicePolicyManager.class)
    public static class Reboot extends ShadowDevicePolicyManager {
        /**
         * volatile so the value the shadow writes is seen by the await loop on the test thread.
         */
        static volatile ComponentName admin;

        @Implementation
        protected void reboot(ComponentName admin) { Reboot.admin = admin; }
    }

    /**
     * On commit Android installs the package and reports EXTRA_STATUS to the session's
     * IntentSender; Robolectric's installer sends that IntentSender without the status.
     */
    @Implements(PackageInstaller.class)
    public static class Installer extends ShadowPackageInstaller {
        /**
         * The package that a succeeding session installs; set by the test before the command runs.
         */
        static volatile PackageInfo installs;

        @Override
        public void setSessionSucceeds(int sessionId) {
            Context context = MainActivityTest.app();
            // The package is installed before success is reported, so the app finds it when it
            // checks the outcome.
            shadowOf(context.getPackageManager()).installPackage(installs);
            // The session's status receiver is read by reflection from the shadow's private
            // sessions map and session shadow.
            Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(this, "sessions");
            IntentSender callback = ReflectionHelpers.getField(Shadow.extract(sessions.get(sessionId)), "statusReceiver");
            status(callback, PackageInstaller.STATUS_SUCCESS);
        }

        @Implementation
        @Override
        protected void uninstall(String packageName, IntentSender statusReceiver) {
            // The refused package throws before super, so no uninstall is recorded for it.
            if (packageName.equals("com.example.refused")) throw new SecurityException("Uninstall refused by Android");
            super.uninstall(packageName, statusReceiver);
        }
    }

    /** Drops the command at the stand-in, polls once and returns the result text in that state. */
    private String run(String id, String type, JSONObject payload, String state) throws Exception {
        drop(id, type, payload);
        poll();
        return result(id, state);
    }

    private void drop(String id, String type, JSONObject payload) throws Exception {
        // Written under a .part name and then moved atomically, so the commands directory never
        // holds a half-written command file.
        Path part = server.data().resolve(id + ".part");
        // A command is the JSON object with id, type and payload.
        Files.writeString(part, new JSONObject().put("id", id).put("type", type).put("payload", payload).toString());
        Files.move(part, server.data().resolve("commands").resolve(id + ".json"), StandardCopyOption.ATOMIC_MOVE);
    }

    private void session(long until) throws Exception {
        // The session is always "s1"; only its end time varies.
        Files.writeString(server.data().resolve("session.json"),
                new JSONObject().put("id", "s1").put("until", until).toString());
    }

    private void poll() throws Exception {
        // The agent polls inside an open Work, which try-with-resources closes afterwards.
        try (FleetRuntime.Work work = FleetRuntime.get(context).open()) {
            agent.poll(work);
        }
    }

    private String result(String id, String state) throws Exception {
        // The supplier yields null until a result for the id arrives, and the first one is then
        // used.
        JSONObject result = await(() -> results(id).isEmpty() ? null : results(id).get(0));
        // The whole result is the assertion message, so a wrong state shows the failure text.
        assertEquals(result.toString(), state, result.getString("state"));
        return result.getString("result");
    }

    /** The results the stand-in received for that command, oldest first. */
    static List<JSONObject> results(String id) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        for (String body : FleetFixture.received("/api/device/remote/result")) {
            // Results for all commands arrive at one endpoint, so they are filtered by id.
            if (id.equals(new JSONObject(body).getString("id"))) results.add(new JSONObject(body));
        }
        return results;
    }

    /**
     * The entries of the archive sent for that request, after checking each part's SHA-256 and
     * the completion's part count, size and SHA-256.
     */
    private static List<String> archive(String id) throws Exception {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // Parts are joined in received order, and each part's own digest is checked first.
        for (String body : FleetFixture.received("/api/device/remote/logs/part")) {
            JSONObject part = new JSONObject(body);
            if (!id.equals(part.getString("id"))) continue;
            byte[] data = Base64.decode(part.getString("data"), Base64.DEFAULT);
            assertEquals(sha256(data), part.getString("sha256"));
            archive.write(data);
        }
        JSONObject complete = null;
        for (String body : FleetFixture.received("/api/device/remote/logs")) {
            // If several completions share the id, the last one is kept.
            if (id.equals(new JSONObject(body).getString("id"))) complete = new JSONObject(body).getJSONObject("archive");
        }
        // The byte count and digest of the joined parts must match what the completion declares.
        assertEquals(archive.size(), complete.getLong("bytes"));
        assertEquals(sha256(archive.toByteArray()), complete.getString("sha256"));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive.toByteArray()))) {
            // Only entry names are collected; the contents are not read.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        return entries;
    }

    /** The hex SHA-256 of the bytes, as deployments and archive parts carry it. */
    static String sha256(byte[] data) throws Exception {
        // BigInteger(1, …) reads the digest as positive, and %064x zero-pads it, so a digest whose
        // first byte is 0x0a still gives 64 hex digits starting "0a".
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    private static JSONObject app(String packageName, long versionCode) throws Exception {
        // versionCode is sent as a decimal string, e.g. 7 becomes "7".
        return new JSONObject().put("packageName", packageName).put("versionCode", String.valueOf(versionCode));
    }

    /** An installed, launchable package of that version. */
    private void install(String packageName, long versionCode) {
        // The package is registered and given a launcher entry, which makes it launchable in the
        // inventory.
        shadowOf(context.getPackageManager()).installPackage(info(packageName, versionCode));
        MainActivityTest.installLauncher(packageName);
    }

    private static PackageInfo info(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // versionName is "1." plus the code, so 4 gives "1.4".
        info.versionName = "1." + versionCode;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    private void deviceOwner() {
        // Device Owner is the app's own AdminReceiver component.
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(context, AdminReceiver.class));
    }

    /** Sends the installer's status to the IntentSender the app handed to PackageInstaller. */
    private static void status(IntentSender callback, int status) {
        try {
            // EXTRA_STATUS carries the status the app's receiver reads.
            callback.sendIntent(MainActivityTest.app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        } catch (IntentSender.SendIntentException e) {
            // A send failure fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    private List<String> keys(String part) {
        List<String> keys = new ArrayList<>();
        // Keys are matched by substring, so any part of a key name can be used.
        for (String key : prefs.getAll().keySet()) if (key.contains(part)) keys.add(key);
        return keys;
    }
}
