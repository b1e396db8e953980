/*
 * The start: runs the Controller in Robolectric as Android would, against the Fleet stand-in and
 * the Keystore stand-in, for a person to watch; it is not part of the app and not a test (its name
 * keeps it out of `mvn verify`). It brings up the stand-in on its data folder, launches
 * MainActivity, creates the administrator and pairs from the Pairing tab as a person would, starts
 * each service the app asks Android to start, and idles the main looper second by second while
 * real time passes, so the services' own threads report and poll. Then it writes a PNG of the
 * screen and prints the screen's text and every request the stand-in received.
 * Settable with -D: start.seconds (30), start.password, start.code (pairing code), start.data
 * (target/fleet-data), start.png (target/controller-screen.png), start.yf (false; true makes the
 * device an Android 11 rk3566 display with the YF firmware stand-in, enables the YF section on
 * the Install tab and runs its local screenshot test), start.share (false; true taps Share screen
 * on the Remote tab and approves Android's prompt with the screen-capture grant stand-in).
 */
package au.com.quavilio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.quavilio.controller.MainActivity;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp")
public class ControllerStart {
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    @Test
    public void start() throws Exception {
        try (FleetServer server = new FleetServer(Paths.get(System.getProperty("start.data", "target/fleet-data")))) {
            System.out.println("Fleet stand-in: https://updates.example and https://enroll.example on 127.0.0.1:443, data folder "
                    + server.data() + " (drop command files into commands/)");
            AndroidKeyStoreProvider.install();
            // Android grants the manifest's normal permissions at install; Robolectric does not.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.QUERY_ALL_PACKAGES,
                    Manifest.permission.REQUEST_DELETE_PACKAGES);
            boolean yf = Boolean.getBoolean("start.yf");
            if (yf) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
                ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "rk3566");
                YfFirmware.register(RuntimeEnvironment.getApplication());
            }
            String password = System.getProperty("start.password", "stand-in-administrator");
            try (ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup()) {
                View screen = ui.get().getWindow().getDecorView();
                type(screen, "Administrator password (12+ characters)", password);
                type(screen, "Confirm password", password);
                click(screen, "Create administrator credential");
                await(screen, "Pairing");
                click(screen, "Pairing");
                type(screen, "Pairing code from Fleet", System.getProperty("start.code", "0427"));
                click(screen, "Connect this Annunciator to Quavilio");
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                await(screen, "Active environment: DEV");
                if (yf) {
                    click(screen, "Install");
                    click(screen, "Enable YF manufacturer integration");
                    // As a person verifying the unit: capture counts as available only after this.
                    int toasts = ShadowToast.shownToastCount();
                    click(screen, "Test manufacturer screenshot locally");
                    await(screen, "The screenshot test's result", () -> ShadowToast.shownToastCount() > toasts);
                    System.out.println("Test manufacturer screenshot locally: " + ShadowToast.getTextOfLatestToast());
                    click(screen, "Pairing");
                    click(screen, "Install");
                    text(screen).lines().filter(line -> line.startsWith("Manufacturer capture"))
                            .forEach(line -> System.out.println("Install tab: " + line));
                }
                click(screen, "Remote");
                if (Boolean.getBoolean("start.share")) {
                    // As a person taps "Start now" on Android's screen-capture prompt.
                    click(screen, "Share screen");
                    shadowOf(ui.get()).receiveResult(shadowOf(ui.get()).getNextStartedActivityForResult().intent,
                            Activity.RESULT_OK, ScreenCaptureGrant.approved());
                }
                long seconds = Long.getLong("start.seconds", 30);
                System.out.println("Running for " + seconds + " s");
                for (long second = 0; second < seconds; second++) {
                    startServices();
                    Thread.sleep(1000);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
                Path png = Paths.get(System.getProperty("start.png", "target/controller-screen.png"));
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                try (OutputStream out = Files.newOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot: " + png.toAbsolutePath());
                System.out.println("Screen text:\n" + text(screen) + "Last message: " + ShadowToast.getTextOfLatestToast());
                if (yf) {
                    System.out.println("The YF firmware stand-in received: installs " + YfFirmware.installs
                            + ", reboots " + YfFirmware.reboots);
                }
                System.out.println("The stand-in received:");
                for (Path request : server.received()) {
                    String body = Files.readString(request).replace('\n', ' ');
                    System.out.println("  " + request.getFileName() + "  "
                            + (body.length() > 200 ? body.substring(0, 200) + "..." : body));
                }
            } finally {
                for (ServiceController<? extends Service> service : services.values()) service.destroy();
            }
        }
    }

    /** Android starts what the app asked for: the first intent creates the service, each one starts it. */
    private void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                System.out.println("Android started " + name);
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Waits (idling the main looper) until the screen shows the text, while the app's worker runs. */
    private static void await(View screen, String shown) throws Exception {
        await(screen, "\"" + shown + "\"", () -> text(screen).contains(shown));
    }

    private static void await(View screen, String what, BooleanSupplier shown) throws Exception {
        for (int i = 0; !shown.getAsBoolean(); i++) {
            if (i == 400) throw new AssertionError(what + " never shown; screen:\n" + text(screen));
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void type(View screen, String hint, String value) {
        ((EditText) find(screen, hint)).setText(value);
    }

    private static void click(View screen, String label) {
        find(screen, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The enabled button with that label, or the field with that hint. */
    private static View find(View view, String label) {
        if (view instanceof EditText && label.equals(String.valueOf(((EditText) view).getHint()))
                || view instanceof Button && view.isEnabled() && label.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        if (view == view.getRootView()) throw new AssertionError("No \"" + label + "\" on screen:\n" + text(view));
        return null;
    }

    /** Every text on screen, one per line. */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText());
            // Status rows keep their detail in the description.
            if (!(view instanceof Button) && view.getContentDescription() != null) {
                out.append("  [").append(view.getContentDescription()).append(']');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
