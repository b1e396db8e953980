/*
 * Upgrades the running app itself by streaming a supplied APK into a staging file from
 * YfApkStaging and checking its SHA-256 digest, length, package name and version. It publishes the
 * file and repeats those checks on the published copy, writes an install journal to preferences,
 * then sends a broadcast to the receiver resolved for ACTION with the published path. Progress
 * goes through work.log and RemoteTransport. Between steps, work.check is called so that
 * cancellation aborts the upgrade. If anything fails before the broadcast, the staged file is
 * discarded; after the broadcast it is left for the receiver.
 */
package au.com.quavilio.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

final class YfSilentInstaller {
    static final String ACTION = "com.android.yf_slient_install";
    private static final String SYSTEM_UI = "com.android.systemui";

    static Intent receiver(Context context) {
        return YfBroadcastReceiver.resolve(context, ACTION);
    }

    /**
     * True only when resolve finds a receiver for ACTION; install makes the same lookup and throws
     * when it finds none.
     */
    static boolean available(Context context) { return receiver(context) != null; }

    static void install(Context context, FleetRuntime.Work work, String activityId, File source,
            PackageInfo target) throws Exception {
        // Only the caller's own package can be upgraded this way; other targets are rejected
        // before any staging is allocated.
        if (!context.getPackageName().equals(target.packageName)) {
            throw new IOException("Manufacturer pilot supports Controller upgrades only");
        }
        Intent receiver = receiver(context);
        if (receiver == null) throw new IOException("Manufacturer install receiver unavailable");
        String phase = "allocate shared APK";
        YfApkStaging staging;
        // phase names the current step, so the log on failure shows exactly where the upgrade
        // stopped.
        try { staging = YfApkStaging.create(context); }
        catch (Exception e) { work.log("Controller update stopped at " + phase + " (" + e.getClass().getSimpleName() + ")"); throw e; }
        File pending = staging.file;
        // Once the broadcast is attempted the staged APK belongs to the manufacturer installer.
        boolean handed = false;
        try {
            if (!ManufacturerPolicy.safeSdkPath(pending.getCanonicalPath())) throw new IOException("Invalid manufacturer staging path");
            phase = "copy shared APK";
            // The source digest is computed while copying, so the staged bytes are compared with
            // the bytes actually read rather than with a second read of the source.
            MessageDigest sourceDigest = MessageDigest.getInstance("SHA-256");
            MessageDigest stagedDigest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(source);
                 FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(staging.open())) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    work.check(); sourceDigest.update(buffer, 0, read); out.write(buffer, 0, read);
                }
                // Forces the written bytes to storage before the staged file is read back for
                // verification.
                out.getFD().sync();
            }
            phase = "verify pending APK";
            try (InputStream in = new FileInputStream(pending)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) stagedDigest.update(buffer, 0, read);
            }
            // declaredDigest is kept for both comparisons: first against the pending file, then
            // against the published file.
            byte[] declaredDigest = sourceDigest.digest();
            if (pending.length() != source.length() || !MessageDigest.isEqual(declaredDigest, stagedDigest.digest())) {
                throw new IOException("Manufacturer staging verification failed");
            }
            // Package name and version must both match the expected target; a null result means
            // the staged file could not be parsed as an archive.
            PackageInfo stagedTarget = context.getPackageManager().getPackageArchiveInfo(pending.getAbsolutePath(),
                    DeploymentPreflight.signingFlags());
            if (stagedTarget == null || !target.packageName.equals(stagedTarget.packageName)
                    || AppManagement.version(target) != AppManagement.version(stagedTarget)) {
                throw new IOException("Staged Controller identity changed");
            }
            DeploymentPreflight.verifyUpdate(context, stagedTarget);
            DeploymentPreflight.check(context, pending.length(), true, -1);
            phase = "publish shared APK";
            // Publishing yields the path handed to the receiver, so that copy gets its own digest
            // and identity checks.
            File path = staging.publish();
            phase = "verify published APK";
            stagedDigest.reset();
            try (InputStream in = new FileInputStream(path)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    work.check(); stagedDigest.update(buffer, 0, read);
                }
            }
            if (path.length() != source.length() || !MessageDigest.isEqual(declaredDigest, stagedDigest.digest())) {
                throw new IOException("Published staging verification failed");
            }
            stagedTarget = context.getPackageManager().getPackageArchiveInfo(path.getAbsolutePath(),
                    DeploymentPreflight.signingFlags());
            if (stagedTarget == null || !target.packageName.equals(stagedTarget.packageName)
                    || AppManagement.version(target) != AppManagement.version(stagedTarget)) {
                throw new IOException("Published Controller identity changed");
            }
            DeploymentPreflight.verifyUpdate(context, stagedTarget);
            phase = "save installation journal";
            // The journal is saved before the broadcast; commit returning false throws, so a
            // handoff never happens without a saved record.
            ControllerUpgradeRecord.prepare(context, work, activityId, AppManagement.version(target));
            if (!Store.prefs(context).edit().putString(work.key("installBackend", activityId), "yf-broadcast")
                    .putString(work.key("installPath", activityId), path.getCanonicalPath())
                    .putString(work.key("installUri", activityId), staging.uri.toString()).commit()) {
                throw new IOException("Manufacturer install journal could not be saved");
            }
            FleetRuntime.get(context).holdInstallation(activityId, work);
            RemoteTransport.installProgress(work, activityId, "installing");
            work.check();
            receiver.putExtra("path", path.getCanonicalPath()).putExtra("isboot", false);
            phase = "manufacturer handoff";
            // Set before sendBroadcast so that even if the send throws, the finally block leaves
            // the file for the receiver instead of discarding it.
            handed = true;
            context.sendBroadcast(receiver);
            work.log("Manufacturer Controller update requested without foreground launch; awaiting installed-version verification");
        } catch (Exception e) {
            work.log("Controller update stopped at " + phase + " (" + e.getClass().getSimpleName() + ")");
            throw e;
        } finally { if (!handed) staging.discard(); }
    }
}
