/*
 * Runs each Fleet job through the app's own classes against the FleetServer that FleetFixture
 * starts in this JVM. It checks both the app's screens and state and the request bodies the server
 * recorded. Every test begins with a reset ProcessState and an emptied server data folder, so
 * FleetFixture.received lists only that test's requests. Screens are driven with
 * MainActivityTest's helpers (tap, field, confirm, await). The Robolectric config adds
 * FleetFixture's shadows so that a v2-signed APK can be verified in the JVM.
 */
package au.com.quavilio.controller;

import static au.com.quavilio.controller.MainActivityTest.await;
import static au.com.quavilio.controller.MainActivityTest.confirm;
import static au.com.quavilio.controller.MainActivityTest.field;
import static au.com.quavilio.controller.MainActivityTest.find;
import static au.com.quavilio.controller.MainActivityTest.openMaintenance;
import static au.com.quavilio.controller.MainActivityTest.screen;
import static au.com.quavilio.controller.MainActivityTest.tap;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.SystemClock;
import android.widget.Button;

import au.com.quavilio.stubs.FleetServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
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
        // ProcessState is reset before server() is called. server() empties the data folder, which
        // removes files an earlier test wrote there, such as refuse or controller.apk.
        ProcessState.reset();
        server = FleetFixture.server();
    }

    @Test
    public void pairingTabPairsWithAWellFormedCodeOnly() throws Exception {
        Store.setPin(context, FleetFixture.PASSWORD);
        Activity activity = maintenance("Pairing");
        // Five digits are refused with a toast before any request is sent; the later check that
        // exactly one pair body arrived depends on this.
        field(activity, "Pairing code from Fleet").setText("04271");
        tap(activity, "Connect this Annunciator to Quavilio");
        assertEquals("Enter the pairing code shown in the Fleet portal", ShadowToast.getTextOfLatestToast());
        // Mixed case with a dash and a space is accepted. The body sent to /api/device/pair
        // carries AB12CD34EF, upper-cased and with the separators dropped.
        field(activity, "Pairing code from Fleet").setText("ab12-cd 34ef");
        tap(activity, "Connect this Annunciator to Quavilio");
        confirm();
        await(() -> screen(activity).contains("Active environment: DEV"));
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
        // block is the value of the signing block's size field: everything after that first 8-byte
        // field. That is the pair's 8-byte length and 4-byte ID, the payload, the repeated 8-byte
        // size and the 16-byte magic. The buffer adds the leading size field and a 22-byte
        // end-of-central-directory record. With a 100-byte payload, block is 136, the buffer is
        // 166 bytes, and the directory offset is 144.
        ByteBuffer apk = ByteBuffer.allocate((int) block + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian, as the APK format is. The pair length 4 + payload.length counts the ID
        // and the value. The same block size is written again just before the magic, where a
        // reader scanning back from the central directory looks for it.
        apk.putLong(block).putLong(4 + payload.length).putInt(0x49434645).put(payload)
                .putLong(block).put("APK Sig Block 42".getBytes(UTF_8));
        // End-of-central-directory record: its signature, then zero disk numbers, entry counts and
        // directory size. Next comes the directory offset block + 8, which points just past the
        // signing block, and a zero comment length. An empty directory at that offset is what puts
        // the signing block directly before it.
        apk.putInt(0x06054b50).putInt(0).putInt(0).putInt(0).putInt((int) block + 8).putShort((short) 0);
        File file = File.createTempFile("installer", ".apk");
        Files.write(file.toPath(), apk.array());

        // read parses the installer file and connect enrolls with what it found. The Pairing tab
        // must then show the names the server registered, and the enroll body must carry the same
        // nonce.
        InstallationEnrollment.connect(context, InstallationEnrollment.read(file.getPath()));
        assertTrue(screen(maintenance("Pairing"))
                .contains("Automatically registered: Stand-in Annunciator / Stand-in site / Bench"));
        assertEquals(nonce, new JSONObject(FleetFixture.received("/api/device/enroll").get(0)).getString("nonce"));
    }

    @Test
    public void heartbeatReachesTheStandInAndARefusalBacksOff() throws Exception {
        FleetFixture.pair(context);
        ServiceController<HeartbeatService> service = Robolectric.buildService(HeartbeatService.class).create();
        try {
            // Creating the service is enough for a heartbeat to be sent. destroy runs in finally
            // so the service is torn down even if the wait fails.
            await(() -> !FleetFixture.received("/api/device/heartbeat").isEmpty());
        } finally {
            service.destroy();
        }
        // The heartbeat carries the generation of the pairing currently held on the device.
        assertEquals(FleetRuntime.get(context).snapshot().generation,
                new JSONObject(FleetFixture.received("/api/device/heartbeat").get(0)).getString("fleetGeneration"));

        // A file named refuse in the server's data folder makes the next heartbeat fail, and the
        // failure must surface as an IOException.
        Files.createFile(server.data().resolve("refuse"));
        ServiceController<HeartbeatService> refused = Robolectric.buildService(HeartbeatService.class).create();
        try {
            // nextReport becomes non-zero once the failed attempt has scheduled its retry.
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
        Activity activity = maintenance("Pairing");
        // Disabling keeps the saved DEV pairing: the state becomes DISCONNECTED and the tab offers
        // to resume it.
        tap(activity, "Disable fleet reporting");
        await(() -> screen(activity).contains("Resume saved DEV pairing"));
        assertEquals(FleetEnvironmentSession.State.DISCONNECTED, FleetRuntime.get(context).snapshot().state);
        tap(activity, "Resume saved DEV pairing");
        confirm();
        await(() -> screen(activity).contains("Active environment: DEV"));
        // Resuming produces a new generation instead of restoring the one from before the disable.
        assertNotEquals(paired, FleetRuntime.get(context).snapshot().generation);
        // The stand-in still accepts the saved credential.
        try (FleetRuntime.Work work = FleetRuntime.get(context).open()) {
            // open() hands out the Work that RemoteTransport.request needs; try-with-resources
            // closes it after the single request.
            RemoteTransport.request(work, "/api/device/remote/poll", new JSONObject());
        }
    }

    @Test
    public void cancellingPendingInstallsReleasesAnUninstallLeftByAnEarlierProcess() throws Exception {
        FleetFixture.pair(context);
        // An uninstall record written as if by an earlier process. Resetting ProcessState makes
        // the runtime find it, which shows up as a non-empty recovery issue.
        MainActivityTest.prefs().edit().putString("uninstallPackage:u1", "com.example.old").commit();
        ProcessState.reset();
        assertNotEquals("", FleetRuntime.get(context).installationRecoveryIssue());
        openMaintenance();
        // Cancelling pending installations clears the recovery issue back to the empty string.
        FleetRuntime.cancelPendingInstallations(context);
        assertEquals("", FleetRuntime.get(context).installationRecoveryIssue());
        FleetRuntime.get(context).disconnect(true);
    }

    @Test
    public void updateTabRefusesAnApkNotNewerOrNotSignedAlike() throws Exception {
        FleetFixture.pair(context);
        // The mutable PackageInfo lets the test change which signers Android reports for this app
        // between the two checks.
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        Activity activity = maintenance("Update");

        // Same signer as the APK and version 1: the check reports the Controller up to date, so
        // version 1 does not count as newer than the installed app.
        installed.signingInfo = signedBy(FleetFixture.signature());
        FleetFixture.apk(server.data().resolve("controller.apk"), context.getPackageName(), 1);
        assertTrue(check(activity).contains("Controller is already up to date"));

        // Version 2 with a different installed signer: the check refuses on the certificate.
        installed.signingInfo = signedBy(new Signature("0123456789abcdef"));
        FleetFixture.apk(server.data().resolve("controller.apk"), context.getPackageName(), 2);
        assertTrue(check(activity).contains("Update signing certificate does not match this Controller"));
    }

    private static SigningInfo signedBy(Signature signature) {
        // Scheme version 2 matches the v2-only signing in FleetFixture.apk. The one signer serves
        // as both the current and the past signing certificate.
        return new SigningInfo(2, List.of(signature), null, List.of(signature));
    }

    /** Taps "Check for Controller update" and returns the screen once the check has finished. */
    private static String check(Activity activity) throws Exception {
        tap(activity, "Check for Controller update");
        // await returns as soon as a button with this label can be found again, and only then is
        // the screen text read.
        await(() -> find(activity.getWindow().getDecorView(), Button.class, "Check for Controller update") != null);
        return screen(activity);
    }

    /** MainActivity in an open maintenance window, showing that tab. */
    private static Activity maintenance(String tab) throws Exception {
        // The window is opened before setup() builds the screen, so the maintenance tabs are there
        // to tap.
        openMaintenance();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, tab);
        return activity;
    }
}
