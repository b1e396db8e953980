/*
 * Gathers a JSON snapshot of screen-capture diagnostics. It covers build identifiers, whether this
 * app is a system app and holds the capture permissions, whether a su binary exists at common
 * paths, and a sorted sample of system packages. A status message is chosen from accessibility
 * capture availability and SDK level. Reports from YfManufacturer and ScreenShareService and the
 * last stored capture error are appended.
 */
package au.com.quavilio.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reports device capabilities relevant to screen capture. */
final class CaptureCapabilities {
    static JSONObject read(Context context) throws Exception {
        PackageManager packages = context.getPackageManager();
        ApplicationInfo app = packages.getApplicationInfo(context.getPackageName(), 0);
        JSONObject diagnostics = new JSONObject()
                .put("sdk", Build.VERSION.SDK_INT)
                .put("board", Build.BOARD)
                .put("hardware", Build.HARDWARE)
                .put("product", Build.PRODUCT)
                .put("firmware", Build.DISPLAY)
                .put("fingerprint", Build.FINGERPRINT);
        // Only FLAG_SYSTEM is tested here, whereas AppManagement also counts updated system apps.
        diagnostics.put("systemApp", (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        diagnostics.put("capturePermission", packages.checkPermission(
                "android.permission.CAPTURE_VIDEO_OUTPUT", context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        diagnostics.put("secureCapturePermission", packages.checkPermission(
                "android.permission.CAPTURE_SECURE_VIDEO_OUTPUT", context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        // Reports true from API 30, where accessibility services can take screenshots.
        diagnostics.put("accessibilityScreenshotApi", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        boolean su = false;
        // Only the existence of each file is checked, and su stays true once any path exists.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) su |= new File(path).exists();
        diagnostics.put("rootBinaryPresent", su);
        JSONArray systemPackages = new JSONArray();
        // The TreeSet sorts and deduplicates names, so the 100-name cap keeps an alphabetical
        // prefix while systemPackageCount gives the full total. For example, 250 system apps give
        // 100 names and a count of 250.
        TreeSet<String> packageNames = new TreeSet<>();
        for (ApplicationInfo installed : packages.getInstalledApplications(0))
            if ((installed.flags & ApplicationInfo.FLAG_SYSTEM) != 0) packageNames.add(installed.packageName);
        for (String name : packageNames) {
            if (systemPackages.length() >= 100) break;
            systemPackages.put(name);
        }
        diagnostics.put("systemPackages", systemPackages).put("systemPackageCount", packageNames.size());
        // Available unattended capture takes priority. Otherwise API 30 and above asks for the
        // accessibility service to be enabled, and lower levels report that a capture request is
        // needed.
        diagnostics.put("status", RemoteControlService.unattendedCaptureAvailable()
                ? "Android accessibility capture available; hardware validation pending"
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? "Enable Northwind accessibility service for unattended capture"
                    : "Android capture request required; remembered-permission support must be verified on this firmware");
        diagnostics.put("manufacturer", YfManufacturer.diagnostics(context));
        diagnostics.put("captureLifecycle", ScreenShareService.diagnostics(context));
        diagnostics.put("lastError", Store.prefs(context).getString("captureLastError", ""));
        return diagnostics;
    }
}
