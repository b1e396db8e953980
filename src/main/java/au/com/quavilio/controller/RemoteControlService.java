/*
 * Accessibility service that gives the Controller its view of and hand on the screen. It records
 * the package of each window that comes to the front as foregroundPackage, and when automatic
 * recovery is on and another app (not the Controller, a support package or the system UI) stays in
 * front for recoveryDelaySeconds it brings the target back through AppManagement.restoreTarget.
 * RemoteAgent sends remote taps, swipes, Back, Home and text through input. On Android 11 and
 * later it also takes screenshots and uploads them as frames while a remote session is live and
 * no screen-sharing service captures. The static active field exposes the connected instance.
 */
package au.com.quavilio.controller;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class RemoteControlService extends AccessibilityService {
    /** Set in onServiceConnected and cleared when this instance unbinds or is destroyed. */
    static volatile RemoteControlService active;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The other app whose recovery is pending on the handler, or null. Main thread only. */
    private String intruder;
    private ScheduledExecutorService worker;
    /** Whether the last frame was delivered; only the worker touches it. */
    private boolean healthy = true;

    /** Screenshots from an accessibility service need API 30. */
    static boolean unattendedCaptureAvailable() {
        return active != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        active = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            worker = Executors.newSingleThreadScheduledExecutor();
            worker.schedule(this::captureTick, 1, TimeUnit.SECONDS);
        }
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null) return;
        String foreground = event.getPackageName().toString();
        SharedPreferences prefs = Store.prefs(this);
        prefs.edit().putString("foregroundPackage", foreground).apply();
        // Further windows of the same other app leave its delay running.
        if (foreground.equals(intruder)) return;
        handler.removeCallbacks(recover);
        intruder = null;
        if (foreground.equals(getPackageName()) || foreground.equals("com.android.systemui")
                || foreground.equals(prefs.getString("target", ""))
                || Arrays.stream(prefs.getString("support", "").split(","))
                        .anyMatch(support -> support.trim().equals(foreground))) return;
        intruder = foreground;
        handler.postDelayed(recover, prefs.getInt("recoveryDelaySeconds", 5) * 1000L);
    }

    /** Runs once the other app has stayed in front for the whole delay. */
    private final Runnable recover = () -> {
        intruder = null;
        SharedPreferences prefs = Store.prefs(this);
        long now = System.currentTimeMillis();
        // The settings are read when the delay ends, so a change made meanwhile counts.
        if (!prefs.getBoolean("recoveryEnabled", false) || prefs.getString("target", "").isEmpty()
                || prefs.getLong("maintenanceUntil", 0) > now
                || prefs.getLong("recoveryPauseUntil", 0) > now) return;
        if (AppManagement.restoreTarget(this)) {
            prefs.edit().putInt("recoveries", prefs.getInt("recoveries", 0) + 1)
                    .putLong("lastRecovery", now)
                    .putString("recoveryState", "recovered " + prefs.getString("target", ""))
                    .apply();
        }
    };

    /**
     * Remote input from RemoteAgent. A gesture or action Android refuses, or an unknown action,
     * throws with a readable message.
     */
    void input(String action, float x, float y, float x2, float y2, String text) throws Exception {
        Path path = new Path();
        path.moveTo(x, y);
        switch (action) {
            case "tap":
                gesture(path, 50);
                break;
            case "swipe":
                path.lineTo(x2, y2);
                gesture(path, 300);
                break;
            case "back":
                if (!performGlobalAction(GLOBAL_ACTION_BACK)) throw new Exception("Back was refused");
                break;
            case "home":
                if (!performGlobalAction(GLOBAL_ACTION_HOME)) throw new Exception("Home was refused");
                break;
            case "text": {
                AccessibilityNodeInfo node = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                if (node == null) throw new Exception("No text field has input focus");
                try {
                    // ACTION_SET_TEXT replaces the field's whole content.
                    Bundle arguments = new Bundle();
                    arguments.putCharSequence(
                            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
                    if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)) {
                        throw new Exception("The focused field refused the text");
                    }
                } finally {
                    node.recycle();
                }
                break;
            }
            default:
                throw new Exception("Unknown input action " + action);
        }
    }

    private void gesture(Path path, long duration) throws Exception {
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, duration)).build();
        if (!dispatchGesture(gesture, null, null)) throw new Exception("The gesture was refused");
    }

    private void captureTick() {
        boolean session = Store.prefs(this).getLong("remoteSessionUntil", 0L)
                > System.currentTimeMillis();
        try {
            // A running screen-sharing service already sends the frames.
            if (session && !ScreenShareService.ready) healthy = ScreenShareService.frame(this, this::screenshot);
        } finally {
            if (!worker.isShutdown()) {
                worker.schedule(this::captureTick, RemoteCadence.delay(session, healthy),
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Waits for the screenshot callback, so ticks never overlap. */
    private Bitmap screenshot() throws Exception {
        CompletableFuture<ScreenshotResult> shot = new CompletableFuture<>();
        takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new TakeScreenshotCallback() {
            @Override public void onSuccess(ScreenshotResult result) { shot.complete(result); }
            @Override public void onFailure(int error) {
                shot.completeExceptionally(new Exception("Accessibility screenshot failed (error " + error + ")"));
            }
        });
        ScreenshotResult result = shot.get(10, TimeUnit.SECONDS);
        // The screenshot is a hardware bitmap; a software copy can be scaled and compressed.
        try (HardwareBuffer buffer = result.getHardwareBuffer()) {
            Bitmap hardware = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
            Bitmap bitmap = hardware.copy(Bitmap.Config.ARGB_8888, false);
            hardware.recycle();
            return bitmap;
        }
    }

    @Override public void onInterrupt() { }

    @Override public boolean onUnbind(Intent intent) {
        stop();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        stop();
        super.onDestroy();
    }

    private void stop() {
        // An older instance going away never clears a newer one.
        if (active == this) active = null;
        handler.removeCallbacks(recover);
        if (worker != null) worker.shutdownNow();
    }
}
