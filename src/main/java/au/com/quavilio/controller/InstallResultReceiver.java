/*
 * Turns a package-installer status broadcast into a reported result for one fleet install command.
 * The commandId and fleetGeneration extras identify the command. Work runs on a background thread
 * under goAsync, so the broadcast stays alive until the finally block calls finish. A success is
 * checked against the package name and version stored in preferences. A pending-approval status
 * abandons the saved session instead of prompting, and any other status is reported as failed.
 * FleetRuntime.finishTerminalInstallation runs only when the outcome is final.
 */
package au.com.quavilio.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

public final class InstallResultReceiver extends BroadcastReceiver {
  @Override public void onReceive(final Context context, final Intent intent) {
    final String command = intent.getStringExtra("commandId");
    final String fleetGeneration = intent.getStringExtra("fleetGeneration");
    // Both extras are part of every preference key used below, so a broadcast missing either one
    // is dropped before goAsync is taken.
    if (command == null || fleetGeneration == null) return;
    final PendingResult pending = goAsync();
    new Thread(() -> {
      // Terminal unless Android is waiting on local approval; the approval path decides below.
      boolean completed = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
          PackageInstaller.STATUS_FAILURE) != PackageInstaller.STATUS_PENDING_USER_ACTION;
      FleetRuntime.Work work = null;
      try {
        // A null work returns early, but the finally block still runs: for any status other than
        // pending approval it still calls finishTerminalInstallation, and it always calls finish.
        work = FleetRuntime.get(context).installation(command, fleetGeneration); if (work == null) return;
        work.check();
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
          final String packageName = Store.prefs(context).getString(
              "fleet:" + fleetGeneration + ":installPackage:" + command, "");
          // A missing stored package reads as an empty name, which getPackageInfo rejects, so the
          // outcome is reported as failed.
          final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
          final long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
              : info.versionCode;
          if (version != Store.prefs(context).getLong(
              "fleet:" + fleetGeneration + ":installVersion:" + command, -1))
            throw new Exception("Installed version does not match uploaded APK");
          RemoteTransport.result(context, FleetRuntime.get(context).installation(command, fleetGeneration), command,
              "succeeded",
              "Installed " + packageName + " · " + info.versionName + " (" + version + ")");
          // The stored keys are removed only after the success result is sent; if sending throws,
          // they remain.
          Store.prefs(context).edit().remove("fleet:" + fleetGeneration + ":installPackage:" + command)
              .remove("fleet:" + fleetGeneration + ":installVersion:" + command).commit();
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          final int session = Store.prefs(context).getInt(work.key("installSession", command), -1);
          if (session >= 0) context.getPackageManager().getPackageInstaller().abandonSession(session);
          // Approval counts as handled only when the session is gone after abandonSession. An
          // unknown session (-1) or one still listed leaves completed false, so the command is not
          // finished.
          final boolean localApproval = session >= 0
              && context.getPackageManager().getPackageInstaller().getSessionInfo(session) == null;
          completed = localApproval;
          try {
            work.log(localApproval ? "Installation cancelled: Android required local approval; "
                + "display left unchanged" : "Installation cancellation not yet confirmed");
          } catch (final Exception ignored) {}
          RemoteTransport.result(context, work, command, "failed", localApproval
              ? "Hands-off installation unavailable: Android requested local approval. "
                  + "Display left unchanged."
              : "Android requested local approval; cancellation not yet confirmed");
        } else {
          throw new Exception("Android install rejected (status " + status + "): "
              + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
      } catch (final Exception e) {
        // Only the exception's class name is reported, and a failure to report is swallowed so the
        // finally block always runs.
        try {
          RemoteTransport.result(context, FleetRuntime.get(context).installation(command, fleetGeneration), command,
              "failed",
              "Installation outcome failed: " + e.getClass().getSimpleName());
        } catch (final Exception ignored) {}
      } finally {
        if (completed) {
          FleetRuntime.finishTerminalInstallation(context, command, fleetGeneration);
        }
        pending.finish();
      }
    }, "Quavilio-install-result").start();
  }
}
