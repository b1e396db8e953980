/*
 * Downloads, verifies and installs a newer build of the Controller itself from the active Fleet
 * environment. check authorises the request, streams the APK into a cache file while hashing it,
 * validates package, signers, build and SDK, and returns a Candidate bound to the Fleet origin and
 * generation seen at the start. install repeats authorisation, binding and integrity checks on
 * that Candidate, then streams it into a PackageInstaller session and commits, with the result
 * going to ControllerUpdateReceiver. The Candidate's file is deleted after any install attempt, so
 * each install needs a fresh check.
 */
package au.com.quavilio.controller;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

final class ControllerUpdate {
  /**
   * Carries what install re-verifies: the staged file, the SHA-256 of its bytes at check time, and
   * the Fleet origin and generation it was downloaded under.
   */
  static final class Candidate {
    final String generation, origin, version;
    final long build;
    final byte[] digest;
    final File file;
    Candidate(File staged, PackageInfo info, byte[] digest, FleetEnvironmentSession.Snapshot snapshot) {
      this.generation = snapshot.generation; this.origin = snapshot.origin; this.file = staged; this.version = info.versionName;
      this.build = AppManagement.version(info); this.digest = digest;
    }
    void discard() { file.delete(); }
  }
  /**
   * Throws unless the local administrator is ready, the maintenance window (a millisecond
   * timestamp whose default 0 reads as closed) is still open, and remote configuration is off; the
   * final url call is made only for its check that the Fleet environment is active and reviewed.
   */
  static void authorize(Context context) throws Exception {
    SharedPreferences preferences = Store.prefs(context);
    if (!Store.administratorReady(context)
        || preferences.getLong("maintenanceUntil", 0) <= System.currentTimeMillis()
        || preferences.getBoolean("remoteConfiguration", false))
      throw new SecurityException("Open local administrator maintenance first");
    ControllerUpdateChannel.url(FleetRuntime.get(context).snapshot());
  }
  /**
   * Each signer certificate becomes a Base64 SHA-256 string; when no signers are available the set
   * is empty, which ControllerUpdatePolicy rejects for the installed app.
   */
  private static Set<String> signers(PackageInfo info) throws Exception {
    Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
    Set<String> values = new HashSet<>();
    if (signatures != null) for (Signature signature : signatures)
      values.add(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP));
    return values;
  }
  /**
   * Reads the installed app and the archive with the same signature flag so their signer sets are
   * comparable; getPackageArchiveInfo returns null for a file Android cannot parse.
   */
  private static PackageInfo validate(Context context, File file) throws Exception {
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageManager packages = context.getPackageManager();
    PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
    PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    if (archive == null || archive.applicationInfo == null) throw new SecurityException("Download is not a valid signed APK");
    ControllerUpdatePolicy.validate(installed.packageName, archive.packageName, AppManagement.version(installed),
        AppManagement.version(archive), Build.VERSION.SDK_INT, archive.applicationInfo.minSdkVersion,
        signers(installed), signers(archive));
    return archive;
  }
  /**
   * getMySessions lists only sessions this app created, so any of them targeting this package
   * means an earlier update is still open.
   */
  private static void noPendingUpdate(Context context) throws IOException {
    for (PackageInstaller.SessionInfo session : context.getPackageManager().getPackageInstaller().getMySessions())
      if (context.getPackageName().equals(session.getAppPackageName()))
        throw new IOException("A Controller installation is already pending. Complete or cancel it in Android before checking again.");
  }
  static Candidate check(Context context) throws Exception {
    authorize(context); noPendingUpdate(context);
    FleetEnvironmentSession.Snapshot snapshot = FleetRuntime.get(context).snapshot();
    // retained becomes true only on the success path, so the finally block deletes the temp file
    // after any failure.
    File file = File.createTempFile("controller-update-", ".apk", context.getCacheDir()); boolean retained = false;
    HttpsURLConnection connection = (HttpsURLConnection) new URL(ControllerUpdateChannel.url(snapshot)).openConnection();
    // With redirects off, a 3xx answer is not followed and fails the HTTP_OK test below.
    try { connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-cache");
      connection.setConnectTimeout(15000); connection.setReadTimeout(15000);
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
        throw new IOException("Update download unavailable (HTTP " + connection.getResponseCode() + ")");
      // A declared length above 100 MiB is rejected before reading; an unknown length arrives as
      // -1 and passes this test.
      long expected = connection.getContentLengthLong(); if (expected > 100L * 1024L * 1024L)
        throw new IOException("Update exceeds size limit");
      MessageDigest digest = MessageDigest.getInstance("SHA-256"); long deadline = SystemClock.elapsedRealtime() + 120_000L;
      try (InputStream raw = connection.getInputStream();
           InputStream input = new FilterInputStream(raw) { @Override public int read(byte[] buffer, int offset, int length) throws IOException {
             // The 15-second read timeout applies to each read separately, so this wrapper adds an
             // overall 120-second limit and honours thread interruption, checked before every
             // read.
             if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() > deadline) throw new IOException("Update check timed out"); return super.read(buffer, offset, length); } };
           OutputStream output = new FileOutputStream(file)) { ApkDownload.copy(input, output, digest); }
      // Authorisation is checked again because the maintenance window can expire during a download
      // of up to two minutes, and the binding is compared with the pre-download snapshot so an APK
      // from a replaced Fleet environment is not kept.
      PackageInfo info = validate(context, file); authorize(context);
      ControllerUpdateChannel.requireSame(snapshot.origin, snapshot.generation, FleetRuntime.get(context).snapshot());
      retained = true; return new Candidate(file, info, digest.digest(), snapshot);
    } finally { connection.disconnect(); if (!retained) file.delete(); }
  }
  static void install(Context context, Candidate candidate) throws Exception {
    authorize(context); noPendingUpdate(context);
    FleetEnvironmentSession.Snapshot current = FleetRuntime.get(context).snapshot();
    // The Candidate must belong to the same Fleet origin and generation that is active now.
    ControllerUpdateChannel.requireSame(candidate.origin, candidate.generation, current);
    if (!DeploymentPreflight.platformInstaller(context)) throw new IOException("Use Fleet deployment for this manufacturer Controller update");
    // Preflight runs once with -1 before any session exists and again with the real session id
    // just before commit.
    DeploymentPreflight.check(context, candidate.file.length(), false, -1);
    PackageInstaller installer = context.getPackageManager().getPackageInstaller(); int session = -1; boolean complete = false;
    // The staged file is validated and re-hashed so a file altered or replaced after check is
    // refused; MessageDigest.isEqual compares the digests in constant time.
    try { validate(context, candidate.file); MessageDigest verified = MessageDigest.getInstance("SHA-256");
      try (InputStream archive = new FileInputStream(candidate.file)) { byte[] buffer = new byte[65536]; for (int read;
        (read = archive.read(buffer)) != -1;) verified.update(buffer, 0, read); }
      if (!MessageDigest.isEqual(candidate.digest, verified.digest()))
        throw new SecurityException("Checked APK changed; check for updates again");
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(context.getPackageName()); params.setSize(candidate.file.length());
      session = installer.createSession(params);
      try (PackageInstaller.Session packageSession = installer.openSession(session);
           InputStream archive = new FileInputStream(candidate.file)) {
        // The whole archive is written as one base.apk of the declared length, and fsync flushes
        // it before the stream closes.
        try (OutputStream sessionOutput = packageSession.openWrite("base.apk", 0, candidate.file.length())) {
          byte[] buffer = new byte[65536]; for (int read; (read = archive.read(buffer)) != -1;) sessionOutput.write(buffer, 0, read);
          packageSession.fsync(sessionOutput);
        }
        // The random action makes each callback a distinct PendingIntent, and on Android 12 and
        // later it must be mutable so the installer can add its status extras.
        PendingIntent callback = PendingIntent.getBroadcast(context, session,
            new Intent(context, ControllerUpdateReceiver.class).setAction("au.com.quavilio.controller.LOCAL_UPDATE." + UUID.randomUUID()),
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        // Authorisation and preflight are repeated right before commit because writing the session
        // can take time.
        authorize(context); DeploymentPreflight.check(context, candidate.file.length(), false, session);
        // Work holds the Fleet binding for the commit; the candidate is checked against it and the
        // upgrade record is prepared before commit.
        try (FleetRuntime.Work work = FleetRuntime.get(context).open()) {
          ControllerUpdateChannel.requireSame(candidate.origin, candidate.generation, work.binding);
          ControllerUpgradeRecord.prepare(context, work, "local-update", candidate.build); work.check();
          // A session that has reached commit is not abandoned, even if commit throws.
          complete = true; packageSession.commit(callback.getIntentSender()); }
      }
    } finally { candidate.discard(); if (session >= 0 && !complete) try { installer.abandonSession(session); } catch (Exception ignored) {} }
  }
}
