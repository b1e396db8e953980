/*
 * Drives the components Android starts without the user by handing them the broadcasts, events and
 * calls Android would. These are the boot and update receivers, RemoteControlService as an
 * accessibility service, and the diagnostics sampler. Each test begins with a reset ProcessState
 * and sets up the app's preferences through MainActivityTest's helpers. Broadcasts and posted work
 * run only when the test idles the main looper.
 */
package au.com.quavilio.controller;

import static au.com.quavilio.controller.MainActivityTest.PASSWORD;
import static au.com.quavilio.controller.MainActivityTest.TARGET;
import static au.com.quavilio.controller.MainActivityTest.app;
import static au.com.quavilio.controller.MainActivityTest.installLauncher;
import static au.com.quavilio.controller.MainActivityTest.nextStartedPackage;
import static au.com.quavilio.controller.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The parts Android starts on its own: receivers, the accessibility service and diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class HostedServicesTest {
    @Before
    public void freshProcess() {
        ProcessState.reset();
    }

    /** Binds RemoteControlService as Android does once Accessibility enables it; destroy() unbinds. */
    static ServiceController<RemoteControlService> connectRemoteControl() {
        ServiceController<RemoteControlService> remoteControl =
                Robolectric.buildService(RemoteControlService.class).create();
        // Robolectric's create() leaves onServiceConnected uncalled, so it is called here. Tests
        // that need a connected service, such as enabling recovery on the Apps tab, rely on this.
        remoteControl.get().onServiceConnected();
        return remoteControl;
    }

    @Test
    public void bootRestoresTarget() throws Exception {
        installLauncher(TARGET);
        Store.setPin(app(), PASSWORD);
        prefs().edit().putString("target", TARGET).commit();
        // The boot broadcast reaches the receiver only when the looper is idled below. The target
        // must then be launched and HeartbeatService started.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TARGET, nextStartedPackage());
        assertEquals(HeartbeatService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void remoteControlRecoversTargetAfterAnotherAppStaysInFront() throws Exception {
        installLauncher(TARGET);
        Store.setPin(app(), PASSWORD);
        prefs().edit().putString("target", TARGET).putBoolean("recoveryEnabled", true).commit();
        ServiceController<RemoteControlService> remoteControl = connectRemoteControl();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.other");
        remoteControl.get().onAccessibilityEvent(event);
        // With another package in front for 4.9 s nothing starts. The extra 100 ms crosses the 5 s
        // mark at which the target is relaunched, counted once in recoveries and recorded in
        // recoveryState.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_900));
        assertNull(shadowOf(app()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The service is torn down before the started activity is read; the relaunch was already
        // recorded during idleFor.
        remoteControl.destroy();
        assertEquals(TARGET, nextStartedPackage());
        assertEquals(1, prefs().getInt("recoveries", 0));
        assertEquals("recovered " + TARGET, prefs().getString("recoveryState", ""));
    }

    @Test
    public void controllerUpdateReceiverLogsOutcome() throws Exception {
        PackageInstaller installer = app().getPackageManager().getPackageInstaller();
        // A real session id gives the receiver a session to act on when it is told local approval
        // is pending.
        int session = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        deliverUpdateResult(new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(PackageInstaller.EXTRA_SESSION_ID, session));
        // After STATUS_PENDING_USER_ACTION the session no longer exists and the log names why the
        // update stopped.
        assertNull(installer.getSessionInfo(session));
        assertTrue(prefs().getString("log", "").contains("Controller update stopped: Android requested local approval"));
        // A success result carries no session id and only adds the installed line to the log.
        deliverUpdateResult(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertTrue(prefs().getString("log", "").contains("Controller update installed"));
    }

    @Test
    public void faultHistorySamplingFollowsTheSetting() throws Exception {
        FleetFixture.pair(app());
        try (FleetRuntime.Work work = FleetRuntime.get(app()).open()) {
            // With the setting untouched, a tick schedules the sampler. After diagnosticSampling
            // is switched off, the next tick removes it.
            ControllerDiagnostics.tick(app(), work);
            assertNotNull(sampler());
            prefs().edit().putBoolean("diagnosticSampling", false).commit();
            ControllerDiagnostics.tick(app(), work);
            assertNull(sampler());
        }
    }

    /** The periodic fault-history sample the diagnostics service has scheduled, or null. */
    private static Object sampler() {
        // Reads ControllerDiagnostics' static service field, then that object's sampler field, by
        // reflection.
        return ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(ControllerDiagnostics.class, "service"), "sampler");
    }

    private static void deliverUpdateResult(Intent result) {
        // setClass makes the broadcast explicit, so it reaches ControllerUpdateReceiver without an
        // intent filter. Idling the looper runs onReceive before the caller reads the log.
        app().sendBroadcast(result.setClass(app(), ControllerUpdateReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
