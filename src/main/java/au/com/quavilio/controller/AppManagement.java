/*
 * Builds the device's app inventory for the Fleet server, lets a remote command choose one
 * launchable app as the configured display target, brings that target back to the foreground, and
 * removes apps on Device Owner devices. Selection and uninstall both re-read the installed package
 * and require the caller's versionCode to match, so a command based on an old inventory fails.
 * Shared preferences carry state between these steps. "target", "support", "active",
 * "maintenanceUntil" and "targetSelectionPaused" control launches, and the pending-uninstall
 * record written by uninstall stops selectTarget from choosing that package.
 */
package au.com.quavilio.controller;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** App inventory and configured-display selection. */
final class AppManagement {
    /**
     * Both branches return a long, so collect, selectTarget and uninstall all compare versions in
     * the same decimal string form.
     */
    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * An app is protected if it is this controller, the current target, an active device admin, or
     * a system or updated system app. A missing applicationInfo also counts as protected.
     */
    static boolean protectedApp(Context context, PackageInfo info) {
        if (info.packageName.equals(context.getPackageName())
                || info.packageName.equals(Store.prefs(context).getString("target", ""))) return true;
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        // getActiveAdmins returns null when no admin is active, hence the null check.
        List<ComponentName> administrators = policy.getActiveAdmins();
        if (administrators != null) for (ComponentName administrator : administrators)
            if (administrator.getPackageName().equals(info.packageName)) return true;
        return info.applicationInfo == null || (info.applicationInfo.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    static void collect(Context context, FleetRuntime.Work work, String id) throws Exception {
        PackageManager packages = context.getPackageManager();
        List<PackageInfo> installed = packages.getInstalledPackages(0);
        // Sorting by package name means the 1000-entry cap below always keeps the same
        // alphabetical prefix.
        installed.sort((first, second) -> first.packageName.compareTo(second.packageName));
        JSONArray apps = new JSONArray();
        for (PackageInfo info : installed) {
            // Only the first 1000 packages are sent. For example, 1200 installed packages give
            // 1000 entries with "truncated" set to true.
            if (apps.length() >= 1000) break;
            apps.put(new JSONObject().put("packageName", info.packageName)
                    .put("name", info.applicationInfo == null ? info.packageName : String.valueOf(packages.getApplicationLabel(info.applicationInfo)))
                    .put("versionName", info.versionName == null ? "" : info.versionName)
                    .put("versionCode", String.valueOf(version(info)))
                    .put("system", info.applicationInfo != null && (info.applicationInfo.flags
                            & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
                    .put("protected", protectedApp(context, info))
                    .put("launchable", context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null));
        }
        RemoteTransport.request(work, "/api/device/remote/apps", new JSONObject().put("id", id)
                .put("apps", apps).put("truncated", installed.size() > 1000));
    }

    static void selectTarget(Context context, FleetRuntime.Work work, JSONObject payload) throws Exception {
        String packageName = payload.getString("packageName");
        String revision = payload.getString("versionCode");
        // identity rejects malformed names or version strings before any package lookup.
        // getPackageInfo then throws if the package is no longer installed.
        if (!AppSelectionPolicy.identity(packageName, revision)) throw new Exception("Invalid app identity");
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
        // These are the same protection rules as protectedApp, except that the current target is
        // not counted, so the already selected app can be chosen again. The controller itself is
        // passed to selectable as a separate flag.
        boolean protectedApp = info.applicationInfo == null || (info.applicationInfo.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        List<ComponentName> administrators = policy.getActiveAdmins();
        if (administrators != null) for (ComponentName administrator : administrators)
            protectedApp |= packageName.equals(administrator.getPackageName());
        // The versionCode the server saw must equal the installed one. For example, if the
        // inventory reported "42" and the app has since updated to "43", selection is refused
        // until the inventory is refreshed.
        if (!AppSelectionPolicy.selectable(packageName, revision, String.valueOf(version(info)),
                context.getPackageManager().getLaunchIntentForPackage(packageName) != null,
                protectedApp, packageName.equals(context.getPackageName()))) throw new Exception("App changed, protected or not launchable; refresh inventory");
        // Any stored key containing ":uninstallPackage:" whose value is this package blocks
        // selection, so an app being removed cannot become the target.
        for (Map.Entry<String, ?> entry : Store.prefs(context).getAll().entrySet()) {
            if (entry.getKey().contains(":uninstallPackage:") && packageName.equals(entry.getValue())) {
                throw new Exception("App uninstall is pending");
            }
        }
        // If work.check() throws, nothing below is written.
        work.check();
        // commit() is synchronous, and a false result becomes an exception. The write also
        // disables recovery and flags an immediate report. It sets targetSelectionPaused, which
        // makes restoreTarget return false until the flag is cleared.
        if (!Store.prefs(context).edit().putString("target", packageName)
                .putBoolean("recoveryEnabled", false).putBoolean("targetSelectionPaused", true)
                .putBoolean("reportNow", true).commit()) {
            throw new Exception("App selection could not be saved");
        }
    }

    /** @return true only after the configured target was launched. */
    static boolean restoreTarget(Context context) {
        // Returns false without launching when administrator setup is not ready, selection is
        // paused, maintenance has not ended, the keyguard is locked, or the target has no launch
        // intent.
        SharedPreferences preferences = Store.prefs(context);
        if (!Store.administratorReady(context)
                || preferences.getBoolean("targetSelectionPaused", false)
                || preferences.getLong("maintenanceUntil", 0) > System.currentTimeMillis()) {
            return false;
        }
        try {
            KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
            if (keyguard.isKeyguardLocked()) return false;
            // An empty or uninstalled target gives a null launch intent, which ends the attempt
            // here.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(
                    preferences.getString("target", ""));
            if (launch == null) return false;
            // prepareTargetLaunch may throw for maintenance or an unavailable target. The catch
            // below turns that into a logged false.
            prepareTargetLaunch(context);
            // NEW_TASK is required because the context starting the activity need not be an
            // Activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
            // Lock task launch options need API 28. They are used only when this app is Device
            // Owner and "active" is set; otherwise the target opens as an ordinary activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && policy.isDeviceOwnerApp(context.getPackageName())
                    && preferences.getBoolean("active", false)) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setLockTaskEnabled(true);
                context.startActivity(launch, options.toBundle());
            } else {
                context.startActivity(launch);
            }
            Store.log(context, "Configured Annunciator restored after boot or maintenance");
            return true;
        } catch (Exception e) {
            // Only the exception class name is logged.
            Store.log(context, "Annunciator lifecycle return unavailable: "
                    + e.getClass().getSimpleName());
            return false;
        }
    }

    /** Allows lock task for Controller, the selected target and the configured support packages. */
    static void prepareTargetLaunch(Context context) throws Exception {
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        // Maintenance is checked before the Device Owner test, so even devices without Device
        // Owner refuse a launch during maintenance.
        if (Store.prefs(context).getLong("maintenanceUntil", 0) > System.currentTimeMillis()) {
            throw new Exception("End administrator maintenance before launching display");
        }
        // Without Device Owner, or with "active" false, there is no allow-list to set. The method
        // returns normally and the caller launches without lock task.
        if (!policy.isDeviceOwnerApp(context.getPackageName())
                || !Store.prefs(context).getBoolean("active", false)) return;
        String target = Store.prefs(context).getString("target", "");
        if (context.getPackageManager().getLaunchIntentForPackage(target) == null) {
            throw new Exception("Configured display app is unavailable");
        }
        // The set keeps the controller first and the target second and drops duplicates. For
        // example, support "a.b, ,c.d,a.b" adds a.b and c.d once each, and the blank entry is
        // skipped after trimming.
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        packages.add(context.getPackageName());
        packages.add(target);
        for (String support : Store.prefs(context).getString("support", "").split(",")) {
            if (!support.trim().isEmpty()) packages.add(support.trim());
        }
        // setLockTaskPackages replaces the whole allow-list, so any package missing from this set
        // loses lock task permission.
        policy.setLockTaskPackages(new ComponentName(context, AdminReceiver.class),
                packages.toArray(new String[0]));
    }

    /** Device Owner devices only. */
    static void uninstall(Context context, FleetRuntime.Work work, String id, JSONObject payload) throws Exception {
        FleetRuntime.get(context).requireInstallerSettled();
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        if (!policy.isDeviceOwnerApp(context.getPackageName())) throw new Exception("Uninstall requires Device Owner provisioning");
        String packageName = payload.getString("packageName");
        String revision = payload.getString("versionCode");
        if (!AppSelectionPolicy.identity(packageName, revision)) throw new Exception("Invalid app identity");
        PackageManager packages = context.getPackageManager();
        PackageInfo info = packages.getPackageInfo(packageName, 0);
        // Unlike selectTarget, this check also covers the current target, so the configured
        // display app cannot be removed.
        if (protectedApp(context, info)) throw new Exception("Protected or system app cannot be removed");
        if (!String.valueOf(version(info)).equals(payload.getString("versionCode"))) throw new Exception("App version changed; refresh inventory");
        work.check();
        // The pending record is committed before the uninstall starts, which is what lets
        // selectTarget refuse this package in the meantime.
        if (!Store.prefs(context).edit()
                .putString(work.key("uninstallPackage", id), packageName).commit()) {
            throw new Exception("Installation storage failed");
        }
        FleetRuntime.get(context).holdInstallation(id, work);
        // Action and extras tie the result callback to this exact command and generation.
        Intent callback = new Intent(context, UninstallResultReceiver.class)
                .setAction("au.com.quavilio.controller.UNINSTALL." + id)
                .putExtra("commandId", id)
                .putExtra("fleetGeneration", work.binding.generation);
        // From API 31 a PendingIntent must declare its mutability. It is mutable here so the
        // package installer can add its status extras to the broadcast.
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // The request code from id.hashCode() and the per-id action keep the PendingIntents of
        // different commands apart. FLAG_UPDATE_CURRENT refreshes the extras when the same id is
        // used again.
        PendingIntent result = PendingIntent.getBroadcast(context, id.hashCode(), callback,
                PendingIntent.FLAG_UPDATE_CURRENT | mutable);
        try {
            // A final check runs after the installation hold is taken. If it fails,
            // finishInstallation releases that hold before the exception is rethrown.
            work.check();
        } catch (Exception e) {
            FleetRuntime.get(context).finishInstallation(id, work.binding.generation);
            throw e;
        }
        try {
            // The result arrives later, asynchronously, at UninstallResultReceiver through the
            // IntentSender.
            context.getPackageManager().getPackageInstaller().uninstall(packageName, result.getIntentSender());
        } catch (RuntimeException failure) {
            // No result will arrive, so the hold and pending record are released and the command
            // fails.
            FleetRuntime.get(context).finishInstallation(id, work.binding.generation);
            throw failure;
        }
    }
}
