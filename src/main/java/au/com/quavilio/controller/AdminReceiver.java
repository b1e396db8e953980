/*
 * The device-admin component that Device Owner provisioning names. The controller only passes it
 * to DevicePolicyManager calls; its policies are declared in res/xml/device_admin.xml.
 */
package au.com.quavilio.controller;

import android.app.admin.DeviceAdminReceiver;

public final class AdminReceiver extends DeviceAdminReceiver {
}
