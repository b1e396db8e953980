/*
 * A stand-in for the YF display maker's firmware receivers, used by the tests and the start; it is
 * not the real firmware. register adds a system app to Robolectric's package manager declaring a
 * receiver for com.android.yf_slient_install and one for com.android.yf_reboot, so the Controller
 * finds them as it would on the device. Robolectric does not create receivers of another package,
 * so the same components are registered at run time, where the Controller's explicit broadcasts
 * reach them. The install receiver only checks that the "path" extra names a readable published
 * APK and records it (it installs nothing); the reboot receiver counts the reboots asked for.
 */
package au.com.quavilio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class YfFirmware {
    public static final String PACKAGE = "com.example.yf.firmware";
    /** Paths of the published APKs the install receiver accepted, oldest first. */
    public static final List<String> installs = new CopyOnWriteArrayList<>();
    public static final AtomicInteger reboots = new AtomicInteger();

    /** Installs the firmware package and its two receivers; the records start empty. */
    public static void register(Application app) {
        installs.clear();
        reboots.set(0);
        PackageInfo firmware = new PackageInfo();
        firmware.packageName = PACKAGE;
        firmware.applicationInfo = new ApplicationInfo();
        firmware.applicationInfo.packageName = PACKAGE;
        firmware.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(firmware);
        receiver(app, firmware, "SilentInstallReceiver", "com.android.yf_slient_install", intent -> {
            String path = intent.getStringExtra("path");
            if (path != null && path.endsWith(".apk") && new File(path).isFile() && new File(path).canRead()) {
                installs.add(path);
            }
        });
        receiver(app, firmware, "RebootReceiver", "com.android.yf_reboot", intent -> reboots.incrementAndGet());
    }

    private interface Handler { void handle(Intent intent); }

    private static void receiver(Application app, PackageInfo firmware, String name, String action, Handler handler) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = PACKAGE;
        info.name = PACKAGE + "." + name;
        info.applicationInfo = firmware.applicationInfo;
        info.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(PACKAGE, info.name), new IntentFilter(action));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { handler.handle(intent); }
        }, new IntentFilter(action), Context.RECEIVER_EXPORTED);
    }
}
