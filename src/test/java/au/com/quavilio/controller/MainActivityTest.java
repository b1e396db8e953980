/*
 * Drives MainActivity through Robolectric the way an administrator would. It creates and checks
 * the password, opens and ends maintenance, and uses the Apps, Kiosk, Permissions, Info, Remote
 * and Pairing screens. Tests find buttons and fields by visible label or hint and tap them. They
 * then idle the main looper, or poll with await until background work shows on screen or in the
 * shared preferences. The static helpers here (openMaintenance, tap, field, find, screen, await,
 * confirm, prefs) are also used by FleetJobsTest and HostedServicesTest, so changing how they
 * match or wait changes those tests too.
 */
package au.com.quavilio.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.quavilio.stubs.FleetServer;
import au.com.quavilio.stubs.ScreenCaptureGrant;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * At least 12 characters, so setup accepts it. openMaintenance sets it only when no
     * administrator password exists yet.
     */
    static final String PASSWORD = "correct horse battery";
    /**
     * Made launchable by installLauncher in the tests that need a target app.
     */
    static final String TARGET = "com.example.display";

    @Before
    public void freshProcess() {
        ProcessState.reset();
    }

    @Test
    public void firstStartShowsInitialSetup() {
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            // With no administrator password stored, the first screen is setup.
            assertTrue(text(controller.get().getWindow().getDecorView())
                    .contains("Create administrator credential"));
        }
    }

    @Test
    public void setupRefusesWeakPasswordsAndMatchingOnesOpenMaintenance() throws Exception {
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            Activity activity = controller.get();
            // Both pairs must fail: the first is under 12 characters and the second does not
            // match. Each failure must leave no administrator stored.
            for (String[] pair : new String[][] {{"too short", "too short"}, {PASSWORD, PASSWORD + "!"}}) {
                field(activity, "Administrator password (12+ characters)").setText(pair[0]);
                field(activity, "Confirm password").setText(pair[1]);
                tap(activity, "Create administrator credential");
                assertEquals("Passwords must match and contain at least 12 characters",
                        ShadowToast.getTextOfLatestToast());
                assertFalse(Store.administratorReady(activity));
            }
            // The password field still holds PASSWORD from the second pair, so only the
            // confirmation needs correcting.
            field(activity, "Confirm password").setText(PASSWORD);
            tap(activity, "Create administrator credential");
            // Creation finishes off the main thread, hence await. The maintenance screen also
            // shows the time remaining.
            await(() -> screen(activity).contains("End maintenance and return to app"));
            assertTrue(screen(activity).contains("remaining"));
        }
    }

    @Test
    public void unlockOpensMaintenanceOnlyForTheRightPassword() throws Exception {
        Store.setPin(app(), PASSWORD);
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            Activity activity = controller.get();
            // unlock waits for the Incorrect password toast, so the assertions read the settled
            // screen.
            unlock(activity, "wrong password!");
            assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
            assertFalse(screen(activity).contains("End maintenance and return to app"));
            unlock(activity, PASSWORD);
            assertTrue(screen(activity).contains("End maintenance and return to app"));
        }
    }

    @Test
    public void fifthFailedUnlockBlocksPrompts() throws Exception {
        Store.setPin(app(), PASSWORD);
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            Activity activity = controller.get();
            // Each wrong attempt waits for its toast. After the fifth, asking again only toasts;
            // the latest dialog is still the fifth prompt, so no new one opened.
            for (int i = 0; i < 5; i++) unlock(activity, "wrong password " + i);
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            tap(activity, "Administrator maintenance");
            assertEquals("Too many attempts; wait one minute", ShadowToast.getTextOfLatestToast());
            assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void endMaintenanceLaunchesTarget() throws Exception {
        installLauncher(TARGET);
        // Opened before setup so the activity starts in maintenance with the button to end it.
        openMaintenance();
        prefs().edit().putString("target", TARGET).commit();
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            tap(controller.get(), "End maintenance and return to app");
            // Ending maintenance starts the target and returns to the screen offering
            // Administrator maintenance.
            assertEquals(TARGET, nextStartedPackage());
            assertTrue(screen(controller.get()).contains("Administrator maintenance"));
        }
    }

    @Test
    public void appsTabSavesLaunchableTargetAndRecoveryNeedsRemoteControl() throws Exception {
        installLauncher(TARGET);
        openMaintenance();
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            Activity activity = controller.get();
            tap(activity, "Apps");
            // An invalid package name is refused with a toast, and nothing is saved.
            field(activity, "Annunciator app package").setText("not-a-package");
            tap(activity, "Save configuration");
            assertEquals("Enter a valid Annunciator app package, different from this controller",
                    ShadowToast.getTextOfLatestToast());
            tap(activity, "Choose app");
            // Item 0 of the chooser must be TARGET, the launcher package installed above, since
            // the saved target is checked against it.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            field(activity, "Support package names, comma separated").setText("com.example.helper");
            tap(activity, "Save configuration");
            assertEquals(TARGET, prefs().getString("target", ""));
            assertEquals("com.example.helper", prefs().getString("support", ""));
            // Recovery cannot be enabled while RemoteControlService is not connected; the flag
            // stays false.
            tap(activity, "Enable automatic recovery");
            assertEquals("Enable Quavilio Remote Control first", ShadowToast.getTextOfLatestToast());
            assertFalse(prefs().getBoolean("recoveryEnabled", false));
            // With the service connected, the same tap enables recovery and the button turns to
            // Disable. Destroying the service afterwards leaves the saved flag true.
            ServiceController<RemoteControlService> remoteControl = HostedServicesTest.connectRemoteControl();
            tap(activity, "Enable automatic recovery");
            remoteControl.destroy();
            assertTrue(prefs().getBoolean("recoveryEnabled", false));
            assertTrue(screen(activity).contains("Disable automatic recovery"));
        }
    }

    @Test
    public void kioskActivationPinsTargetAndReleaseClearsPolicies() throws Exception {
        installLauncher(TARGET);
        openMaintenance();
        prefs().edit().putString("target", TARGET).putString("support", "com.example.helper").commit();
        DevicePolicyManager dpm = app().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app(), AdminReceiver.class);
        // The app is made device owner, with AdminReceiver as its admin component, so lock-task
        // and home-activity policies can be set and read back.
        shadowOf(dpm).setDeviceOwner(admin);
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            Activity activity = controller.get();
            tap(activity, "Kiosk");
            tap(activity, "Activate kiosk");
            // The confirmation dialog's positive button performs the activation.
            confirm();
            assertTrue(prefs().getBoolean("active", false));
            // Lock-task packages are this app, the target and the support package, in that order.
            // This app is the only persistent home activity, and the target is launched.
            assertArrayEquals(new String[] {app().getPackageName(), TARGET, "com.example.helper"},
                    dpm.getLockTaskPackages(admin));
            assertEquals(1, homeActivities().size());
            assertEquals(new ComponentName(app(), MainActivity.class), homeActivities().get(0));
            assertEquals(TARGET, nextStartedPackage());

            // Unlocking shows the maintenance screen where Release kiosk is tapped. Releasing
            // clears the active flag, the lock-task list and the home activity.
            unlock(activity, PASSWORD);
            tap(activity, "Release kiosk");
            assertFalse(prefs().getBoolean("active", false));
            assertEquals(0, dpm.getLockTaskPackages(admin).length);
            assertTrue(homeActivities().isEmpty());
        }
    }

    @Test
    public void resumeRelaunchesTargetWithinRecoveryBudget() throws Exception {
        installLauncher(TARGET);
        Store.setPin(app(), PASSWORD);
        // active set together with a device owner is the kiosk state in which a resumed
        // MainActivity schedules the target's relaunch.
        prefs().edit().putString("target", TARGET).putBoolean("active", true).commit();
        shadowOf(app().getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app(), AdminReceiver.class));
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            // No attempts yet: the first relaunch waits RecoveryBudget's 2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_900));
            assertNull(shadowOf(app()).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(TARGET, nextStartedPackage());
            // The relaunch counts as one attempt in the budget.
            assertEquals(1, prefs().getInt("attempts", 0));
        }
        // Five attempts in the current window exhaust the budget: nothing starts, the log says so.
        prefs().edit().putInt("attempts", 5).putLong("window", System.currentTimeMillis()).commit();
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            // Two minutes of idling pass any relaunch delay, yet nothing starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertNull(shadowOf(app()).getNextStartedActivity());
            assertTrue(prefs().getString("log", "").contains("Recovery budget exhausted"));
        }
    }

    @Test
    public void permissionsTabShowsReadinessReport() throws Exception {
        openMaintenance();
        // Android grants these normal permissions at install time.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            // The report must show Network reporting as Ready with those two permissions granted,
            // and remote input as needing attention. Annunciator app permissions must report that
            // no app is chosen.
            tap(controller.get(), "Permissions");
            String shown = screen(controller.get());
            assertTrue(shown.contains("Network reporting: Ready"));
            assertTrue(shown.contains("Remote touch / keyboard: Needs attention"));
            assertTrue(shown.contains("Annunciator app permissions: No app selected on Apps."));
        }
    }

    @Test
    public void infoTogglesFaultHistorySampling() throws Exception {
        openMaintenance();
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            Activity activity = controller.get();
            tap(activity, "Info");
            // Pause writes diagnosticSampling false and Resume writes it back true. Each read's
            // default is the opposite of the expected value, so a missing key fails the check.
            tap(activity, "Pause fault history");
            assertFalse(prefs().getBoolean("diagnosticSampling", true));
            tap(activity, "Resume fault history");
            assertTrue(prefs().getBoolean("diagnosticSampling", false));
            assertTrue(screen(activity).contains("Pause fault history"));
        }
    }

    @Test
    public void shareScreenNeedsPairingOpensConsentAndReportsDecline() throws Exception {
        openMaintenance();
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            Activity activity = controller.get();
            // Before pairing, Share screen only shows a toast.
            tap(activity, "Share screen");
            assertEquals("Complete Fleet pairing before enabling screen sharing", ShadowToast.getTextOfLatestToast());
            FleetFixture.pair(activity);
            // Once paired, it asks Android for screen-capture consent with request code 40, using
            // MediaProjectionManager's own capture intent.
            tap(activity, "Share screen");
            ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(40, consent.requestCode);
            assertEquals(app().getSystemService(MediaProjectionManager.class).createScreenCaptureIntent()
                    .getComponent(), consent.intent.getComponent());
            // A cancelled consent shows a toast saying sharing can be approved later.
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
            assertEquals("Screen sharing was not enabled. You can approve it later.",
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void approvedShareScreenRunsCaptureUntilStopSharing() throws Exception {
        // Not set up here: shareScreen pairs and opens maintenance first and then calls setup()
        // itself.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            ServiceController<ScreenShareService> service = shareScreen(controller);
            Activity activity = controller.get();
            // The ✓ row marks a running screen-sharing service, and its content description says
            // so.
            TextView row = find(activity.getWindow().getDecorView(), TextView.class, "✓  Screen  ›");
            assertTrue(row.getContentDescription().toString().contains("Screen-sharing service running."));
            // Stop sharing asks Android to stop ScreenShareService. destroy() then ends the
            // service, and its diagnostics record capture-stopped.
            tap(activity, "Stop sharing");
            assertEquals(ScreenShareService.class.getName(),
                    shadowOf(app()).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            assertEquals("capture-stopped", ScreenShareService.diagnostics(app()).getString("state"));
            // After a second of idling the row shows ○, the not-running mark.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNotNull(find(activity.getWindow().getDecorView(), TextView.class, "○  Screen  ›"));
        }
    }

    @Test
    public void notificationStopSharingEndsCaptureWithExplicitStop() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            ServiceController<ScreenShareService> service = shareScreen(controller);
            // Sending the PendingIntent of the first action on the foreground notification queues
            // a new start of ScreenShareService. That start is delivered here with start id 2.
            shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
            service.withIntent(nextStarted(ScreenShareService.class)).startCommand(0, 2);
            // The service stops itself and records explicit-stop as its last event.
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            JSONObject stopped = ScreenShareService.diagnostics(app());
            assertEquals("capture-stopped", stopped.getString("state"));
            assertEquals("explicit-stop", stopped.getString("lastEvent"));
        }
    }

    /**
     * Pairs, opens the Remote tab in maintenance, taps Share screen and approves Android's prompt
     * with the grant stand-in; Android then starts ScreenShareService, which is left running.
     */
    private static ServiceController<ScreenShareService> shareScreen(
            ActivityController<MainActivity> controller) throws Exception {
        // Pairing and opening maintenance come before setup(), so the screen that setup builds
        // reflects both.
        FleetFixture.pair(app());
        openMaintenance();
        Activity activity = controller.setup().get();
        tap(activity, "Share screen");
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // ScreenCaptureGrant.approved() supplies the result data of an approved prompt. The
        // activity then starts ScreenShareService, and that start intent is replayed into a built
        // service with start id 1.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCaptureGrant.approved());
        ServiceController<ScreenShareService> service = Robolectric.buildService(ScreenShareService.class,
                nextStarted(ScreenShareService.class)).create().startCommand(0, 1);
        assertEquals("capture-service-running", ScreenShareService.diagnostics(app()).getString("state"));
        // A second of idling lets the screen refresh to the running state before the caller
        // inspects it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return service;
    }

    /** The next intent the app started that service with, passing over its other services. */
    private static Intent nextStarted(Class<?> service) {
        Intent start;
        // Takes intents from Robolectric's started-service queue until one names that service, so
        // starts of other services are discarded on the way.
        do start = shadowOf(app()).getNextStartedService();
        while (!start.getComponent().getClassName().equals(service.getName()));
        return start;
    }

    @Test
    public void captureRecoveryAtApi27AsksOnNewSessionAndDeclineNeedsLocalApproval() throws Exception {
        FleetServer fleet = FleetFixture.server();
        FleetFixture.pair(app());
        openMaintenance();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that would stay changed for later code in the sandbox, so
        // finally restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup()) {
            Activity activity = controller.get();
            tap(activity, "Capture recovery");
            confirm();
            // After confirming, the Screen row reports that recovery is ready to request.
            assertTrue(screenStatus(activity).contains("Recovery: ready to request."));
            // A new remote session arriving by poll makes the app start CaptureRecoveryActivity.
            pollSession(fleet);
            Intent request = shadowOf(app()).getNextStartedActivity();
            assertEquals(CaptureRecoveryActivity.class.getName(), request.getComponent().getClassName());
            try (ActivityController<CaptureRecoveryActivity> recovery =
                    Robolectric.buildActivity(CaptureRecoveryActivity.class, request).setup()) {
                // Robolectric's result dispatch needs the real SDK level, so the decline is handed
                // over as Android hands it: to onActivityResult with the prompt's request code.
                int prompt = shadowOf(recovery.get()).getNextStartedActivityForResult().requestCode;
                recovery.get().onActivityResult(prompt, Activity.RESULT_CANCELED, null);
                // Declining finishes the recovery activity, and the Screen row then asks for local
                // approval.
                assertTrue(recovery.get().isFinishing());
            }
            assertTrue(screenStatus(activity).contains("Recovery: local approval required."));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The stand-in hands out a new ten-minute remote session, and a poll brings it to the device. */
    static void pollSession(FleetServer fleet) throws Exception {
        // until is ten minutes ahead in epoch milliseconds. The next poll reads session-1 from the
        // server's data folder.
        Files.writeString(fleet.data().resolve("session.json"), new JSONObject().put("id", "session-1")
                .put("until", System.currentTimeMillis() + 600_000L).toString());
        RemoteAgent agent = new RemoteAgent(app());
        try (FleetRuntime.Work work = FleetRuntime.get(app()).open()) {
            agent.poll(work);
        } finally {
            // The agent is closed in finally, even when poll throws.
            agent.close();
        }
    }

    /** What a person reads after tapping the Screen row on Remote. */
    private static String screenStatus(Activity activity) {
        // A second of idling lets the row settle first. The click expects the ○ not-running row,
        // and the method returns the message of the dialog that opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find(activity.getWindow().getDecorView(), TextView.class, "○  Screen  ›").performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return Store.prefs(app());
    }

    /** An administrator password exists and maintenance is open for ten minutes. */
    static void openMaintenance() throws Exception {
        if (!Store.administratorReady(app())) Store.setPin(app(), PASSWORD);
        // 600000 ms ahead is ten minutes. The password is set only when none exists, so one
        // already set by FleetFixture.pair is kept.
        prefs().edit().putLong("maintenanceUntil", System.currentTimeMillis() + 600_000L).commit();
    }

    /** Installs a package whose launcher activity answers getLaunchIntentForPackage. */
    static void installLauncher(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // Registering the activity together with a MAIN/LAUNCHER filter is what lets
        // getLaunchIntentForPackage resolve the package.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    static String nextStartedPackage() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", started);
        // Explicit launches carry a component; otherwise the package set on the intent is
        // returned.
        return started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage();
    }

    private static List<ComponentName> homeActivities() {
        List<ComponentName> activities = new ArrayList<>();
        // The call fills the second list with this app's persistent preferred activities; the
        // filters go into a list that is thrown away.
        shadowOf(app().getPackageManager()).getPersistentPreferredActivities(
                new ArrayList<>(), activities, app().getPackageName());
        return activities;
    }

    /** Taps Administrator maintenance, types the password and presses Unlock. */
    static void unlock(Activity activity, String password) throws Exception {
        tap(activity, "Administrator maintenance");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        // Counting toasts first lets the wait end on either outcome: a new toast on failure, or
        // the maintenance screen on success.
        int toasts = ShadowToast.shownToastCount();
        confirm();
        await(() -> ShadowToast.shownToastCount() > toasts
                || screen(activity).contains("End maintenance and return to app"));
    }

    /** Presses the positive button of the newest dialog. */
    static void confirm() {
        // Idling after the click runs whatever the click handler posted to the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void tap(Activity activity, String label) {
        Button button = find(activity.getWindow().getDecorView(), Button.class, label);
        // On failure the whole screen text is included in the message to show which labels were
        // present.
        if (button == null) fail("no button " + label + " in\n" + screen(activity));
        button.performClick();
        idle();
    }

    static EditText field(Activity activity, String hint) {
        EditText field = find(activity.getWindow().getDecorView(), EditText.class, hint);
        if (field == null) fail("no field " + hint);
        return field;
    }

    /** The first view of that type whose text (or, for fields, hint) is the label. */
    static <T extends TextView> T find(View view, Class<T> type, String label) {
        // Depth-first, parent before children, returning the first exact match. EditText is
        // matched by hint and other TextViews by text, so a Button is found by its label.
        if (type.isInstance(view)) {
            TextView candidate = (TextView) view;
            CharSequence shown = view instanceof EditText ? candidate.getHint() : candidate.getText();
            if (shown != null && label.equals(shown.toString())) return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String screen(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the app's own threads have made the value there (60 s at most) and
     * returns it: a condition until it is true, anything else until it is not null.
     */
    static <T> T await(Callable<T> value) throws Exception {
        for (int waited = 0; ; waited += 10) {
            idle();
            T found = value.call();
            // null and Boolean.FALSE keep the wait going. Any other value, TRUE or an object, ends
            // the wait and is returned.
            if (found != null && !Boolean.FALSE.equals(found)) return found;
            // waited grows by 10 per round however long the round took, so the limit is about 6000
            // rounds and at least 60 s of real time.
            if (waited > 60_000) fail("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** Every text shown under the view, one per line. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Buttons and fields are TextViews too, so their labels and typed text appear; hints do
        // not.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(text(group.getChildAt(i)));
        }
        return out.toString();
    }
}
