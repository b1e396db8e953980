package au.com.quavilio.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import au.com.quavilio.stubs.FleetServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each Fleet job through the app's own classes against the Fleet stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FleetFixture.MappedFile.class, FleetFixture.RealSigningInfo.class})
public class FleetJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FleetServer server;

    @Before
    public void freshProcess() throws Exception {
        ProcessState.reset();
        server = FleetFixture.server();
    }

    @Test
    public void pairingTabPairsWithAWellFormedCodeOnly() throws Exception {
        Store.setPin(context, FleetFixture.PASSWORD);
        View screen = maintenance("Pairing");
        ((EditText) find(screen, "Pairing code from Fleet")).setText("04271");
        click(screen, "Connect this Annunciator to Quavilio");
        assertEquals("Enter the pairing code shown in the Fleet portal", ShadowToast.getTextOfLatestToast());
        ((EditText) find(screen, "Pairing code from Fleet")).setText("ab12-cd 34ef");
        click(screen, "Connect this Annunciator to Quavilio");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> MainActivityTest.text(screen).contains("Active environment: DEV"));
        assertEquals(FleetEnvironmentSession.State.ACTIVE, FleetRuntime.get(context).snapshot().state);
        List<String> pairs = FleetFixture.received("/api/device/pair");
        assertEquals(1, pairs.size());
        assertEquals("AB12CD34EF", new JSONObject(pairs.get(0)).getString("code"));
    }

    @Test
    public void enrollsFromTheSigningBlockOfTheInstallerApk() throws Exception {
        Store.setPin(context, FleetFixture.PASSWORD);
        String nonce = "Nonce_for-this-installation-0123456789abcde";
        byte[] payload = new JSONObject().put("origin", "https://enroll.example").put("nonce", nonce)
                .toString().getBytes(UTF_8);
        // An empty zip whose central directory follows an APK Signing Block with the one pair.
        long block = 8 + 4 + payload.length + 8 + 16;
        ByteBuffer apk = ByteBuffer.allocate((int) block + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
        apk.putLong(block).putLong(4 + payload.length).putInt(0x49434645).put(payload)
                .putLong(block).put("APK Sig Block 42".getBytes(UTF_8));
        apk.putInt(0x06054b50).putInt(0).putInt(0).putInt(0).putInt((int) block + 8).putShort((short) 0);
        File file = File.createTempFile("installer", ".apk");
        Files.write(file.toPath(), apk.array());

        InstallationEnrollment.connect(context, InstallationEnrollment.read(file.getPath()));
        assertTrue(MainActivityTest.text(maintenance("Pairing"))
                .contains("Automatically registered: Stand-in Annunciator / Stand-in site / Bench"));
        assertEquals(nonce, new JSONObject(FleetFixture.received("/api/device/enroll").get(0)).getString("nonce"));
    }

    @Test
    public void heartbeatReachesTheStandInAndARefusalBacksOff() throws Exception {
        FleetFixture.pair(context);
        ServiceController<HeartbeatService> service = Robolectric.buildService(HeartbeatService.class).create();
        try {
            await(() -> !FleetFixture.received("/api/device/heartbeat").isEmpty());
        } finally {
            service.destroy();
        }
        assertEquals(FleetRuntime.get(context).snapshot().generation,
                new JSONObject(FleetFixture.received("/api/device/heartbeat").get(0)).getString("fleetGeneration"));

        Files.createFile(server.data().resolve("refuse"));
        ServiceController<HeartbeatService> refused = Robolectric.buildService(HeartbeatService.class).create();
        try {
            await(() -> ReflectionHelpers.<Long>getField(refused.get(), "nextReport") != 0L);
            assertEquals("Fleet heartbeat failed: IOException", HeartbeatService.connectionFailure);
            // The next report waits a minute (Robolectric's clock stands still meanwhile).
            assertEquals(SystemClock.elapsedRealtime() + 60_000L, (long) ReflectionHelpers.getField(refused.get(), "nextReport"));
        } finally {
            refused.destroy();
        }
    }

    @Test
    public void disabledReportingResumesTheSavedPairing() throws Exception {
        FleetFixture.pair(context);
        String paired = FleetRuntime.get(context).snapshot().generation;
        View screen = maintenance("Pairing");
        click(screen, "Disable fleet reporting");
        await(() -> MainActivityTest.text(screen).contains("Resume saved DEV pairing"));
        assertEquals(FleetEnvironmentSession.State.DISCONNECTED, FleetRuntime.get(context).snapshot().state);
        click(screen, "Resume saved DEV pairing");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> MainActivityTest.text(screen).contains("Active environment: DEV"));
        assertNotEquals(paired, FleetRuntime.get(context).snapshot().generation);
        // The stand-in still accepts the saved credential.
        try (FleetRuntime.Work work = FleetRuntime.get(context).open()) {
            RemoteTransport.request(work, "/api/device/remote/poll", new JSONObject());
        }
    }

    @Test
    public void updateTabRefusesAnApkNotNewerOrNotSignedAlike() throws Exception {
        FleetFixture.pair(context);
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        View screen = maintenance("Update");

        installed.signingInfo = signedBy(FleetFixture.signature());
        FleetFixture.apk(server.data().resolve("controller.apk"), context.getPackageName(), 1);
        assertTrue(check(screen).contains("Controller is already up to date"));

        installed.signingInfo = signedBy(new Signature("0123456789abcdef"));
        FleetFixture.apk(server.data().resolve("controller.apk"), context.getPackageName(), 2);
        assertTrue(check(screen).contains("Update signing certificate does not match this Controller"));
    }

    private static SigningInfo signedBy(Signature signature) {
        return new SigningInfo(2, List.of(signature), null, List.of(signature));
    }

    /** Taps "Check for Controller update" and returns the screen once the check has finished. */
    private static String check(View screen) throws Exception {
        click(screen, "Check for Controller update");
        await(() -> find(screen, "Check for Controller update") != null);
        return MainActivityTest.text(screen);
    }

    /** MainActivity in an open maintenance window, showing that tab. */
    private View maintenance(String tab) throws Exception {
        Store.prefs(context).edit().putLong("maintenanceUntil", System.currentTimeMillis() + 600_000L).commit();
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        click(screen, tab);
        return screen;
    }

    private static void click(View screen, String label) {
        find(screen, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The enabled button with that label or the field with that hint, else null. */
    private static View find(View view, String label) {
        if (view instanceof EditText ? label.equals(String.valueOf(((EditText) view).getHint()))
                : view instanceof Button && view.isEnabled() && label.contentEquals(((Button) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Idles the main looper until the app's own threads have made the condition true (20 s at most). */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 400);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
