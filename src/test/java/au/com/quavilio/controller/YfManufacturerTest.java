/*
 * Checks the YF manufacturer integration on a device made to report API 30 and rk3566 hardware and
 * board. The fields capture the real Build values when JUnit constructs the test, before @Before
 * overwrites them, and @After puts them back. Each test drives MainActivity by tapping labels and
 * reading screen text, or runs the remote install path through RemoteAgent. Each test then checks
 * what YfFirmware counted in reboots and installs. The install test also reads the prefs journal
 * that a fresh FleetRuntime settles.
 */
package au.com.quavilio.controller;

import static au.com.quavilio.controller.MainActivityTest.TARGET;
import static au.com.quavilio.controller.MainActivityTest.app;
import static au.com.quavilio.controller.MainActivityTest.confirm;
import static au.com.quavilio.controller.MainActivityTest.prefs;
import static au.com.quavilio.controller.MainActivityTest.screen;
import static au.com.quavilio.controller.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import au.com.quavilio.stubs.FleetServer;
import au.com.quavilio.stubs.YfFirmware;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The YF maker's jobs on an API 30 rk3566 device whose firmware receivers are the stand-in's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FleetFixture.MappedFile.class, FleetFixture.RealSigningInfo.class})
public class YfManufacturerTest {
    // Read at construction, which happens before yfDevice, so these hold the unmodified values for
    // restoreDevice.
    private final int sdk = Build.VERSION.SDK_INT;
    private final String hardware = Build.HARDWARE;
    private final String board = Build.BOARD;

    @Before
    public void yfDevice() throws Exception {
        ProcessState.reset();
        // SDK_INT is set to R (30); with HARDWARE and BOARD both rk3566, the app sees the firmware
        // this class targets.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "rk3566");
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "rk3566");
        // Registers YfFirmware against the application so that its reboots and installs counters
        // record what the app sends; the tests assert on those counters.
        YfFirmware.register(app());
    }

    @After
    public void restoreDevice() {
        // Static fields keep their value after a test, so later tests would otherwise run on the
        // faked device.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", hardware);
        ReflectionHelpers.setStaticField(Build.class, "BOARD", board);
    }

    @Test
    public void installTabShowsTheYfSectionAndFlipsIt() throws Exception {
        MainActivityTest.openMaintenance();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Activity activity = controller.get();
            tap(activity, "Install");
            // The YF section appears before the integration is enabled; enabling only changes what
            // it offers.
            assertTrue(screen(activity).contains("Manufacturer integration: YF RK356x firmware detected"));
            tap(activity, "Enable YF manufacturer integration");
            assertTrue(YfManufacturer.enabled(activity));
            // Enabling makes the reboot receiver available, and disabling returns it to
            // unavailable, so the status line follows the flag both ways.
            assertTrue(screen(activity).contains("Manufacturer reboot: receiver available"));
            tap(activity, "Disable YF manufacturer integration");
            assertFalse(YfManufacturer.enabled(activity));
            assertTrue(screen(activity).contains("Manufacturer reboot: unavailable"));
        }
    }

    @Test
    public void testRebootReachesTheFirmwareReceiver() throws Exception {
        MainActivityTest.openMaintenance();
        // Enabled through the preference before the activity is built, so the Install tab offers
        // the test reboot button on first render.
        YfManufacturer.setEnabled(app(), true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            tap(controller.get(), "Install");
            tap(controller.get(), "Test manufacturer reboot");
            // The reboot only runs once the confirmation dialog is accepted; exactly one reboot
            // must reach the firmware.
            confirm();
            assertEquals(1, YfFirmware.reboots.get());
        }
    }

    @Test
    public void localScreenshotTestVerifiesCaptureAndSessionsGetManufacturerFrames() throws Exception {
        FleetServer server = FleetFixture.server();
        FleetFixture.pair(app());
        MainActivityTest.openMaintenance();
        YfManufacturer.setEnabled(app(), true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Activity activity = controller.get();
            tap(activity, "Install");
            assertTrue(screen(activity).contains("Manufacturer capture: run local screenshot test"));
            // The screenshot test reports through a toast from work off the main thread, so the
            // count taken here lets the await detect the new toast.
            int toasts = ShadowToast.shownToastCount();
            tap(activity, "Test manufacturer screenshot locally");
            MainActivityTest.await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Manufacturer screenshot verified: 1280 x 800. Image discarded; no upload.",
                    ShadowToast.getTextOfLatestToast());
            // Leaving and reopening the Install tab re-renders it, which is when the verified
            // capture state shows.
            tap(activity, "Pairing");
            tap(activity, "Install");
            assertTrue(screen(activity).contains("Manufacturer capture: local capture verified"));
        }
        // In a live session the reporting service's manufacturer frames follow.
        MainActivityTest.pollSession(server);
        // The frame is posted by HeartbeatService's own work, so the test waits for the first body
        // received on the frame endpoint.
        ServiceController<HeartbeatService> heartbeat = Robolectric.buildService(HeartbeatService.class).create();
        try {
            JSONObject frame = new JSONObject(MainActivityTest.await(() ->
                    FleetFixture.received("/api/device/remote/frame").stream().findFirst().orElse(null)));
            assertEquals("session-1", frame.getString("sessionId"));
            assertTrue(frame.getString("jpeg").length() > 0);
        } finally {
            // Destroyed whether or not the assertions pass, so its threads stop before the next
            // test.
            heartbeat.destroy();
        }
    }

    @Test
    public void controllerInstallGoesThroughTheFirmwareAndSettlesOnceInstalled() throws Exception {
        FleetServer server = FleetFixture.server();
        FleetFixture.pair(app());
        YfManufacturer.setEnabled(app(), true);
        // The platform installer must be unavailable so the install has to go through the
        // firmware.
        assertFalse(DeploymentPreflight.platformInstaller(app()));
        PackageInfo installed = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        // Gives the installed Controller the fixture's signature, against which the same-package
        // upgrade is compared.
        installed.signingInfo = new SigningInfo(2, List.of(FleetFixture.signature()), null, List.of(FleetFixture.signature()));
        // Preflight for a trusted Annunciator: the display app is launchable and in front.
        MainActivityTest.installLauncher(TARGET);
        prefs().edit().putString("target", TARGET).commit();
        // The accessibility root in the active window names TARGET, so preflight finds the display
        // app in front.
        ServiceController<RemoteControlService> remoteControl = HostedServicesTest.connectRemoteControl();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(TARGET);
        shadowOf(remoteControl.get()).setRootInActiveWindow(root);

        Path apk = server.data().resolve("apk/controller-2.apk");
        Files.createDirectories(apk.getParent());
        FleetFixture.apk(apk, app().getPackageName(), 2);
        Files.createDirectories(server.data().resolve("commands"));
        // The sha256 and size are computed from the APK actually written, and versionCode 2
        // matches the one built into it.
        Files.writeString(server.data().resolve("commands/install.json"), new JSONObject().put("id", "c1").put("type", "install")
                .put("payload", new JSONObject().put("packageName", app().getPackageName()).put("versionCode", 2)
                        .put("sha256", RemoteCommandsTest.sha256(Files.readAllBytes(apk))).put("size", Files.size(apk))
                        .put("path", "/api/device/remote/apk/controller-2.apk")).toString());
        RemoteAgent agent = new RemoteAgent(app());
        // Captured before polling because every journal key for this command embeds the
        // generation.
        String generation = FleetRuntime.get(app()).snapshot().generation;
        try (FleetRuntime.Work work = FleetRuntime.get(app()).open()) {
            agent.poll(work);
            // The command result is reported asynchronously, so the test waits until c1 has a
            // result.
            MainActivityTest.await(() -> !RemoteCommandsTest.results("c1").isEmpty());
        } finally {
            agent.close();
            remoteControl.destroy();
        }
        JSONObject result = RemoteCommandsTest.results("c1").get(0);
        assertEquals(result.toString(), "succeeded", result.getString("state"));
        // For example, installPath is looked up under "fleet:<generation>:installPath:c1".
        String key = "fleet:" + generation + ":%s:c1";
        String path = prefs().getString(String.format(key, "installPath"), "");
        assertEquals("yf-broadcast", prefs().getString(String.format(key, "installBackend"), ""));
        // The firmware received exactly one install, and its path is the one the journal recorded.
        assertEquals(List.of(path), YfFirmware.installs);
        assertTrue(path.endsWith(".apk") && new File(path).getParentFile().equals(app().getExternalFilesDir("yf-install")));
        assertTrue(prefs().getString(String.format(key, "installUri"), "").endsWith(".pending"));

        // Android has replaced the Controller and restarted it: the next runtime settles the journal.
        installed.setLongVersionCode(2);
        // Clearing the singleton makes the next get build a new runtime, which reads the journal
        // as after a restart.
        ReflectionHelpers.setStaticField(FleetRuntime.class, "instance", null);
        assertEquals("", FleetRuntime.get(app()).installationRecoveryIssue());
        // With the version now 2, recovery reports no issue, removes the journal entry and deletes
        // the staged APK.
        assertFalse(prefs().contains(String.format(key, "installBackend")));
        assertFalse(new File(path).exists());
    }

    @Test
    public void stagingPathWithUnsafeCharactersIsRefused() throws Exception {
        FleetFixture.server();
        FleetFixture.pair(app());
        // The public storage folder's name contains a space, and the install below must refuse
        // with the exact message.
        ShadowEnvironment.setExternalStoragePublicDirectory(Files.createTempDirectory("shared storage"));
        PackageInfo target = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        try (FleetRuntime.Work work = FleetRuntime.get(app()).open()) {
            YfSilentInstaller.install(app(), work, "c2", File.createTempFile("source", ".apk"), target);
            fail("unsafe staging path accepted");
        } catch (java.io.IOException e) {
            assertEquals("Invalid manufacturer staging path", e.getMessage());
        }
        // Nothing was staged and nothing reached the firmware once the path was refused.
        assertEquals(0, app().getExternalFilesDir("yf-install").list().length);
        assertTrue(YfFirmware.installs.isEmpty());
    }
}
