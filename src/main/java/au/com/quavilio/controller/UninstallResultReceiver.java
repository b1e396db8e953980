/*
 * Turns a package-installer uninstall status into a reported result for one fleet uninstall
 * command. The commandId and fleetGeneration extras identify the command, and the package name is
 * the one AppManagement.uninstall stored for it. Work runs on a background thread under goAsync,
 * and whatever the outcome, FleetRuntime.finishTerminalInstallation then releases the command.
 */
package au.com.quavilio.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UninstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context context, final Intent intent) {
        final String command = intent.getStringExtra("commandId");
        final String fleetGeneration = intent.getStringExtra("fleetGeneration");
        // Both extras name the installation hold, so a broadcast missing either one is dropped.
        if (command == null || fleetGeneration == null) return;
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // A null work returns early; the finally block still releases the command.
                FleetRuntime.Work work = FleetRuntime.get(context).installation(command, fleetGeneration);
                if (work == null) return;
                work.check();
                String packageName = Store.prefs(context).getString(work.key("uninstallPackage", command), "");
                // Nothing launches a confirmation here, so a pending-approval status also ends as
                // failed.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    RemoteTransport.result(context, work, command, "succeeded", "Uninstalled " + packageName);
                } else {
                    RemoteTransport.result(context, work, command, "failed", "Android uninstall rejected (status "
                            + status + "): " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                }
            } catch (Exception e) {
                // Only the exception's class name is reported, and a failure to report is
                // swallowed so the finally block always runs.
                try {
                    RemoteTransport.result(context, FleetRuntime.get(context).installation(command, fleetGeneration),
                            command, "failed", "Uninstall outcome failed: " + e.getClass().getSimpleName());
                } catch (Exception ignored) {}
            } finally {
                FleetRuntime.finishTerminalInstallation(context, command, fleetGeneration);
                pending.finish();
            }
        }, "Quavilio-uninstall-result").start();
    }
}
