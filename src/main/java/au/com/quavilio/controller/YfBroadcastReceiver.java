/*
 * Finds the firmware's receiver for a manufacturer broadcast action. Only a receiver that belongs
 * to a system app counts, so an ordinary app declaring the same action cannot receive the
 * broadcast; the result is an explicit Intent aimed at that receiver, or null when none exists.
 */
package au.com.quavilio.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

final class YfBroadcastReceiver {
    static Intent resolve(Context context, String action) {
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(new Intent(action), 0)) {
            ActivityInfo receiver = info.activityInfo;
            if ((receiver.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return new Intent(action).setClassName(receiver.packageName, receiver.name);
            }
        }
        return null;
    }
}
