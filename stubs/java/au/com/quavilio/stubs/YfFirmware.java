/*
 * A stand-in for the YF display maker's firmware receivers, used by the tests and the start; it is
 * not the real firmware. register adds a system app to Robolectric's package manager declaring a
 * receiver for com.android.yf_slient_install and one for com.android.yf_reboot, so the Controller
 * finds them as it would on the device. Robolectric does not create receivers of another package,
 * so the same components are registered at run time, where the Controller's explicit broadcasts
 * reach them. The install receiver only checks that the "path" extra names a readable published
 * APK and records it (it installs nothing); the reboot receiver counts the reboots asked for.
 * As on a YF unit, where the maker signs the Controller and its firmware apps with the platform key,
 * register also installs the platform package "android" and signs it, the firmware package and the
 * Controller with one stand-in certificate (the Fleet stand-in's, made by the build), and places
 * the screencap stand-in (stubs/native/screencap.c, built into target/native) at
 * /system/bin/screencap when nothing is there.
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
import android.content.pm.Signature;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class YfFirmware {
    public static final String PACKAGE = "com.example.yf.firmware";
    /** Paths of the published APKs the install receiver accepted, oldest first. */
    public static final List<String> installs = new CopyOnWriteArrayList<>();
    public static final AtomicInteger reboots = new AtomicInteger();

    /**
     * Installs the platform and firmware packages, the firmware's two receivers and screencap, and
     * signs the Controller like the platform; the records start empty.
     */
    public static void register(Application app) throws Exception {
        installs.clear();
        reboots.set(0);
        Signature platform = new Signature(FleetServer.keys().getCertificate("fleet").getEncoded());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {platform};
        systemApp(app, "android", platform);
        PackageInfo firmware = systemApp(app, PACKAGE, platform);
        receiver(app, firmware, "SilentInstallReceiver", "com.android.yf_slient_install", intent -> {
            String path = intent.getStringExtra("path");
            if (path != null && path.endsWith(".apk") && new File(path).isFile() && new File(path).canRead()) {
                installs.add(path);
            }
        });
        receiver(app, firmware, "RebootReceiver", "com.android.yf_reboot", intent -> reboots.incrementAndGet());
        Path screencap = Paths.get("/system/bin/screencap");
        if (!Files.exists(screencap)) {
            Files.createDirectories(screencap.getParent());
            Files.copy(Paths.get("target/native/screencap"), screencap, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    private static PackageInfo systemApp(Application app, String name, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        info.signatures = new Signature[] {signer};
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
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
