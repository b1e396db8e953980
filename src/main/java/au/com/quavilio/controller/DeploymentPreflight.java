/*
 * Gathers device facts before an APK deployment and hands them to DeploymentPreflightPolicy,
 * throwing Blocked with every reason joined by semicolons when any check fails. check first calls
 * FleetRuntime's requireInstallerSettled, then looks at this app's other installer sessions, the
 * remote-control service and, for an annunciator deployment, whether the configured target app is
 * launchable and shown in the active window. verifyUpdate separately compares a staged APK for
 * this Controller with the installed package, passing versions, SDK levels and SHA-256 signer
 * digests to ControllerUpdatePolicy.
 */
package au.com.quavilio.controller;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Local safety gate checked before an APK is deployed. */
final class DeploymentPreflight {
    /**
     * Extends IOException, so callers that catch IOException also receive preflight refusals.
     */
    static final class Blocked extends IOException {
        Blocked(String reason) { super(reason); }
    }

    /**
     * Device ownership or a granted INSTALL_PACKAGES permission each count as installer authority.
     */
    static boolean platformInstaller(Context context) {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        return dpm.isDeviceOwnerApp(context.getPackageName()) ||
                context.checkSelfPermission(Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean silent(Context context) {
        return platformInstaller(context) || YfSilentInstaller.available(context);
    }

    /** Performs every local authorization or safety check and throws {@link Blocked} listing the failures. */
    static void check(Context context, long apkSize, boolean trustedAnnunciator, int sessionId)
            throws Exception {
        FleetRuntime.get(context).requireInstallerSettled();
        boolean otherInstalls = false;
        // Every session of this app other than sessionId counts as unfinished; an id matching no
        // session turns any open session into a blocker.
        for (PackageInstaller.SessionInfo session : context.getPackageManager().getPackageInstaller()
                .getMySessions()) if (session.getSessionId() != sessionId) otherInstalls = true;
        SharedPreferences preferences = Store.prefs(context);
        String target = preferences.getString("target", "");
        RemoteControlService service = RemoteControlService.active;
        boolean foregroundOk = false;
        // Foreground is only checked for annunciator deployments with a connected service; a null
        // root, meaning no active window, leaves foregroundOk false.
        if (service != null && trustedAnnunciator) {
            AccessibilityNodeInfo root = service.getRootInActiveWindow();
            if (root != null) try {
                // A null package name compares as empty, which matches only an unset target, and
                // that case is blocked anyway because launchable is false.
                foregroundOk = target.contentEquals(root.getPackageName() == null ? "" : root.getPackageName());
            } finally { root.recycle(); }
        }
        boolean launchable = !target.isEmpty() && context.getPackageManager()
                .getLaunchIntentForPackage(target) != null;
        // Free space is measured on the cache directory, and the service flag is whether the
        // static active instance was non-null when read above.
        List<String> blockers = DeploymentPreflightPolicy.blockers(silent(context), otherInstalls,
                service != null, context.getCacheDir().getUsableSpace(), apkSize, trustedAnnunciator,
                launchable, foregroundOk);
        if (!blockers.isEmpty())
            throw new Blocked("Deployment preflight: " + String.join("; ", blockers));
    }

    static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private static Set<String> signers(PackageInfo info) throws Exception {
        // From API 28 the signing-info signers are used, before that the deprecated signatures
        // array; a missing array yields an empty set, passed on to ControllerUpdatePolicy as it
        // is.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners() : info.signatures;
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures == null ? new Signature[0] : signatures)
            result.add(Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray()), Base64.NO_WRAP));
        return result;
    }

    /** Validates a staged APK that replaces this Controller against the installed package. */
    static void verifyUpdate(Context context, PackageInfo apk) throws Exception {
        if (apk == null) throw new IOException("Android cannot parse the staged APK");
        // An APK for any other package is not checked here and returns normally.
        if (!context.getPackageName().equals(apk.packageName)) return;
        PackageInfo installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), signingFlags());
        ControllerUpdatePolicy.validate(installed.packageName, apk.packageName,
                AppManagement.version(installed), AppManagement.version(apk), Build.VERSION.SDK_INT,
                apk.applicationInfo.minSdkVersion, signers(installed), signers(apk));
    }
}
