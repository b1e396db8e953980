/*
 * Starts reporting again after the device boots or the controller is updated, and brings the
 * configured target back to the front when it may be launched.
 */
package au.com.quavilio.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        HeartbeatService.start(context);
        AppManagement.restoreTarget(context);
    }
}
