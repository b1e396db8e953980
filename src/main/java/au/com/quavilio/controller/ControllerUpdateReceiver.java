/*
 * Receives PackageInstaller results for Controller self-updates and logs the outcome.
 */
package au.com.quavilio.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class ControllerUpdateReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // A missing status extra is treated as STATUS_FAILURE.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    // When Android asks for user confirmation, the session is abandoned rather than showing the
    // prompt, so an update completes only when no approval is needed on the display.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
      if (session >= 0) try { context.getPackageManager().getPackageInstaller().abandonSession(session); } catch (RuntimeException ignored) {}
      Store.log(context, "Controller update stopped: Android requested local approval; display left unchanged");
      return;
    }
    String message = status == PackageInstaller.STATUS_SUCCESS ? "Controller update installed"
        : "Controller update not completed (Android status " + status + ")";
    Store.log(context, message);
  }
}
