/*
 * The YF RK356x firmware integration on Android 11. It applies only to API 30 on an rk356x
 * board and only after an administrator enables it. It then offers silent self-upgrade through
 * YfSilentInstaller, reboot through the firmware's reboot broadcast, and screen capture through
 * screencap when this app is signed with the platform key. Capture counts as available only after
 * a screenshot has succeeded on this exact firmware build, since the fingerprint changes with
 * every firmware update.
 */
package au.com.quavilio.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class YfManufacturer {
    private static final String REBOOT = "com.android.yf_reboot";

    static boolean supported() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.R
                && (Build.BOARD + " " + Build.HARDWARE).toLowerCase(Locale.ROOT).contains("rk356");
    }

    static boolean enabled(Context context) {
        return Store.prefs(context).getBoolean("yfManufacturerEnabled", false);
    }

    static void setEnabled(Context context, boolean enabled) {
        Store.prefs(context).edit().putBoolean("yfManufacturerEnabled", enabled).apply();
    }

    static boolean silentInstallAvailable(Context context) {
        return supported() && enabled(context) && YfSilentInstaller.available(context);
    }

    static boolean rebootAvailable(Context context) {
        return supported() && enabled(context) && YfBroadcastReceiver.resolve(context, REBOOT) != null;
    }

    static void reboot(Context context) throws Exception {
        Intent receiver = YfBroadcastReceiver.resolve(context, REBOOT);
        if (!supported() || !enabled(context) || receiver == null) {
            throw new Exception("Manufacturer reboot unavailable");
        }
        context.sendBroadcast(receiver);
    }

    /** screencap can read the frame buffer only for an app signed like the platform. */
    static boolean captureCandidate(Context context) {
        return supported() && enabled(context) && context.getPackageManager()
                .checkSignatures(context.getPackageName(), "android") == PackageManager.SIGNATURE_MATCH;
    }

    static boolean captureAvailable(Context context) {
        return captureCandidate(context) && Build.FINGERPRINT.equals(
                Store.prefs(context).getString("yfCaptureFingerprint", ""));
    }

    static Bitmap screenshot(Context context) throws Exception {
        if (!captureCandidate(context)) throw new Exception("Matching platform signing and firmware helper required");
        // The PNG goes to a file rather than a pipe, so a screencap that hangs can be killed.
        File png = File.createTempFile("yf-screen", ".png", context.getCacheDir());
        try {
            Process process = new ProcessBuilder("/system/bin/screencap", "-p").redirectOutput(png).start();
            boolean exited;
            try { exited = process.waitFor(10, TimeUnit.SECONDS); } finally { process.destroyForcibly(); }
            if (!exited) throw new Exception("Manufacturer screenshot timed out");
            if (process.exitValue() != 0) throw new Exception("Manufacturer screenshot failed (exit " + process.exitValue() + ")");
            Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
            if (bitmap == null) throw new Exception("Manufacturer screenshot returned no image");
            Store.prefs(context).edit().putString("yfCaptureFingerprint", Build.FINGERPRINT).apply();
            return bitmap;
        } finally {
            png.delete();
        }
    }

    static JSONObject diagnostics(Context context) throws JSONException {
        return new JSONObject()
                .put("supported", supported())
                .put("enabled", enabled(context))
                .put("silentInstallAvailable", silentInstallAvailable(context))
                .put("rebootAvailable", rebootAvailable(context))
                .put("captureCandidate", captureCandidate(context))
                .put("captureAvailable", captureAvailable(context));
    }
}
