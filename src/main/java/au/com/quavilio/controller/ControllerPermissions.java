/*
 * Builds a plain-text readiness report on the Controller's device capabilities and on the runtime
 * permissions of the app selected on Apps. report runs one check per row against Android services,
 * package state and other Controller classes, and row formats each result as a title, a Ready or
 * Needs attention label and the matching text. A final section reads the saved target package and
 * lists each dangerous permission it declares but has not been granted. Nothing on the device is
 * changed.
 */
package au.com.quavilio.controller;

import android.Manifest;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;

final class ControllerPermissions {
  /**
   * Checks only this app's own grant; the selected app's permissions are checked later through
   * PackageManager.checkPermission.
   */
  private static boolean granted(Context context, String permission) {
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
  /**
   * Exceptions from the device rows reach the caller; only the target-app audit at the end catches
   * its own failures.
   */
  static String report(Context context) {
    StringBuilder text = new StringBuilder(); DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
    // Device Owner status is read once and feeds the silent-install, reboot and managed-uninstall
    // rows.
    boolean owner = policy.isDeviceOwnerApp(context.getPackageName());
    boolean network = granted(context, Manifest.permission.INTERNET) && granted(context, Manifest.permission.ACCESS_NETWORK_STATE);
    row(text, "Network reporting", network, "Android network permissions granted; connection is shown on Remote.", "Required network permission missing.");
    row(text, "Remote touch / keyboard", RemoteControlService.active != null, "Accessibility service connected.", "Enable Quavilio Remote Control in Accessibility; an enabled service may still be reconnecting.");
    // Any one of the three capture sources is enough for Ready, and the row does not say which one
    // is available.
    row(text, "Screen viewing", ScreenShareService.ready || RemoteControlService.unattendedCaptureAvailable() || YfManufacturer.captureAvailable(context), "Capture source available.", "Enable Accessibility capture or approve screen sharing on Remote.");
    row(text, "APK installation / quick update", context.getPackageManager().canRequestPackageInstalls(), "Controller may request Android installation approval.", "Enable Allow from this source for Quavilio Controller.");
    row(text, "Silent APK installation", owner || YfManufacturer.silentInstallAvailable(context), "Management or manufacturer capability available; Android still validates each APK.", "Requires Device Owner or supported privileged manufacturer integration. Normal installs use approval.");
    row(text, "Full-device logs", DeviceLogs.readLogsPermissionGranted(context), "READ_LOGS granted; collected output remains bounded and excludes prior Fleet generations.", "READ_LOGS is not granted. Android Settings cannot grant this privileged permission; approved device provisioning is required. Controller-only logs remain available.");
    row(text, "Reboot", owner || YfManufacturer.rebootAvailable(context), "Device Owner or supported manufacturer reboot available.", "Requires Device Owner or compatible enabled manufacturer reboot support.");
    row(text, "Managed uninstall / kiosk", owner, "Device Owner provisioned. Kiosk must also be configured on Kiosk.", "Device Owner is not provisioned; basic Device Admin is not sufficient. Do not reset this annunciator to fix ordinary permissions.");
    // Before API 30 Android had no package-visibility filtering, so older devices report Ready
    // here without checking the permission.
    row(text, "Installed-app inventory", Build.VERSION.SDK_INT < Build.VERSION_CODES.R || granted(context, Manifest.permission.QUERY_ALL_PACKAGES), "Installed-package visibility available.", "Android package visibility is restricted.");
    row(text, "Background monitoring", granted(context, Manifest.permission.FOREGROUND_SERVICE), "Foreground-service permission granted.", "Foreground-service permission missing.");
    row(text, "Monitoring notification", context.getSystemService(NotificationManager.class).areNotificationsEnabled(), "Notifications enabled.", "Enable Controller notifications in Android App settings.");
    row(text, "Battery restrictions", context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName()), "Excluded from battery optimisation.", "Battery optimisation is enabled. Review Android battery settings if background operation is interrupted.");
    // DEFAULT, meaning the manifest setting is in force, and ENABLED are both accepted; any other
    // state, such as a runtime disable, fails the row.
    int bootReceiverState = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BootReceiver.class));
    row(text, "Startup after reboot / update", granted(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) && (bootReceiverState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || bootReceiverState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED), "Startup receiver enabled; firmware may have an additional auto-start setting.", "Startup receiver or boot permission disabled.");
    // MATCH_DEFAULT_ONLY asks which activity Android would launch for Home; the row is Ready only
    // when that activity belongs to this package, and a null result or missing activityInfo counts
    // as not default.
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME); ResolveInfo resolved = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
    row(text, "Return to Controller at startup", resolved != null && resolved.activityInfo != null && context.getPackageName().equals(resolved.activityInfo.packageName), "Controller is the default Home app.", "Review Default Home app for kiosk/startup behaviour. This is not required for Fleet connectivity.");
    // The audited package comes from the "target" preference; an empty value, which is also the
    // default, means nothing was selected and no lookup is made.
    text.append("\nAnnunciator app permissions: "); String selected = Store.prefs(context).getString("target", ""); int missing = 0;
    if (selected.isEmpty()) text.append("No app selected on Apps.\n"); else {
      try { PackageManager packages = context.getPackageManager(); PackageInfo packageInfo = packages.getPackageInfo(selected, PackageManager.GET_PERMISSIONS);
        // The lookup passed to PermissionAuditPolicy.dangerous reports whether a permission's base
        // protection level is dangerous, or null when the platform does not know it. Each returned
        // permission not granted to the target is counted and printed on its own line, so two
        // ungranted permissions give missing = 2 and two Needs approval lines.
        for (String permission : PermissionAuditPolicy.dangerous(packageInfo.requestedPermissions, name -> { try { return (packages.getPermissionInfo(name, 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS; } catch (PackageManager.NameNotFoundException permissionUnavailable) { return null; } })) if (packages.checkPermission(permission, selected) != PackageManager.PERMISSION_GRANTED) { missing++; text.append("\nNeeds approval: ").append(permission); }
        if (missing == 0) text.append("No missing declared runtime permissions found. App-specific access may still need setup."); }
      catch (Exception ignored) { text.append("Could not inspect the selected app."); }
    } return text.toString();
  }
  /**
   * Example: a passing Reboot check appends "Reboot: Ready - " plus readyText and two newlines; a
   * failing one uses "Needs attention - " and the action text instead.
   */
  private static void row(StringBuilder text, String title, boolean ok, String readyText, String action) { text.append(title).append(ok ? ": Ready - " : ": Needs attention - ").append(ok ? readyText : action).append("\n\n"); }
}
