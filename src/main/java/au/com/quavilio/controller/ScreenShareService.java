/*
 * Foreground service that mirrors the default display into an ImageReader through a
 * MediaProjection and, while a remote session is open, uploads scaled JPEG frames to the fleet
 * server. onStartCommand accepts a start only when CaptureRecovery.consume approves the intent,
 * then binds the instance to the generation and administrator revision carried in it. captureTick
 * reschedules itself on one worker thread and stops the service when the stored administrator
 * revision no longer matches. The static current and ready fields expose the running instance to
 * diagnostics, and record persists lifecycle events so diagnostics can report them after the
 * service is gone.
 */
package au.com.quavilio.controller;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ScreenShareService extends Service {
    /**
     * Set only after a start passes every check, and cleared in onDestroy only by the same
     * instance, so destroying an older instance cannot unpublish a newer one.
     */
    private static volatile ScreenShareService current;
    static volatile boolean ready;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private ScheduledExecutorService worker;
    private final CaptureLifecycle lifecycle = new CaptureLifecycle();
    /**
     * Used if nothing else sets a reason; each path that calls stopSelf overwrites it first so
     * onDestroy records why capture ended.
     */
    private String stopReason = "service-destroyed";
    private String administrator;
    private String fleetGeneration;

    @Override public IBinder onBind(Intent intent) { return null; }

    private void record(String event) {
        // Nothing is recorded until onStartCommand has read a generation from the intent, so a
        // stop before that leaves no event.
        if (fleetGeneration == null) return;
        try (FleetRuntime.Work work = FleetRuntime.get(this).openGeneration(fleetGeneration)) {
            // Written with apply, so the write is asynchronous; failures of openGeneration or
            // logging are swallowed, and reportNow is raised with every event.
            Store.prefs(this).edit()
                    .putString("captureLifecycleGeneration", fleetGeneration)
                    .putString("captureLifecycleEvent", event)
                    .putLong("captureLifecycleAt", System.currentTimeMillis())
                    .putBoolean("reportNow", true)
                    .apply();
            work.log("Capture " + event + " at " + System.currentTimeMillis());
        } catch (Exception ignored) { }
    }

    static JSONObject diagnostics(Context context) throws Exception {
        // Stored lifecycle facts count only for the current generation; live frame state only
        // for a running service bound to that generation.
        SharedPreferences prefs = Store.prefs(context);
        String generation = FleetRuntime.get(context).snapshot().generation;
        // Stored facts from another generation are ignored: if the generation changed since the
        // last event, the result shows "not-started" and time 0.
        boolean sameGeneration = generation != null
                && generation.equals(prefs.getString("captureLifecycleGeneration", ""));
        ScreenShareService service = ScreenShareService.current;
        // Live frame fields need the ready flag, a matching stored generation and a running
        // instance bound to that same generation; any mismatch reports them as zero or empty.
        boolean running = ready && sameGeneration && service != null
                && generation.equals(service.fleetGeneration);
        String previousEvent = sameGeneration
                ? prefs.getString("captureLifecycleEvent", "not-started") : "not-started";
        return new JSONObject()
                .put("state", CaptureLifecycle.status(running, previousEvent))
                .put("lastEvent", previousEvent)
                .put("lastEventAt", sameGeneration
                        ? prefs.getLong("captureLifecycleAt", 0L) : 0L)
                .put("lastFrameDeliveredAt", running ? service.lifecycle.lastFrameAt() : 0L)
                .put("consecutiveFrameFailures", running ? service.lifecycle.failures() : 0)
                .put("lastFrameError", running ? service.lifecycle.frameError() : "")
                .put("projectionRestoredAfterProcessRestart", false)
                .put("recovery", CaptureRecovery.status(context));
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("remote-screen",
                "Remote screen sharing", NotificationManager.IMPORTANCE_LOW));
        // The Stop action re-enters onStartCommand with action "stop", which disables recovery and
        // records "explicit-stop".
        PendingIntent stop = PendingIntent.getService(this, 42,
                new Intent(this, ScreenShareService.class).setAction("stop"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "remote-screen")
                .setContentTitle("Quavilio screen sharing enabled")
                .setContentText("Only streams during an authenticated portal session")
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Stop sharing", stop).build())
                .build();
        // Entered in onCreate, before onStartCommand asks for the projection.
        startForeground(2, notification);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !"stop".equals(intent.getAction())) {
            // A second start while a projection exists is ignored, keeping the first consent and
            // binding.
            if (projection != null) return START_NOT_STICKY;
            try {
                // Consent must match the current capture authorization; the service is then
                // bound to the generation and administrator it was granted for.
                if (!CaptureRecovery.consume(this, intent)) {
                    throw new SecurityException("Stale capture authorization");
                }
                // Read only after consume succeeds; captureTick and frame use these values for the
                // life of this instance.
                fleetGeneration = intent.getStringExtra("captureGeneration");
                administrator = intent.getStringExtra("captureAdministrator");
                try (FleetRuntime.Work work = FleetRuntime.get(this).openGeneration(fleetGeneration)) {
                    work.check();
                    Intent data = intent.getParcelableExtra("consent");
                    if (data == null) throw new IllegalArgumentException("Missing consent");
                    projection = getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, data);
                    projection.registerCallback(new MediaProjection.Callback() {
                        @Override public void onStop() {
                            // Ignores the callback for an instance that never finished starting or
                            // is being destroyed: onDestroy clears current before calling
                            // projection.stop, so its own stop does not disable recovery here.
                            if (current == ScreenShareService.this && ready) {
                                // Only an Android-owned disappearance is unexpected. Quavilio's
                                // explicit stop disables automatic reauthorization before here.
                                CaptureRecovery.disable(ScreenShareService.this);
                                stopReason = "android-projection-stopped";
                                stopSelf();
                            }
                        }
                    }, new Handler(Looper.getMainLooper()));
                    DisplayMetrics metrics = new DisplayMetrics();
                    getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
                    int width = metrics.widthPixels;
                    int height = metrics.heightPixels;
                    // Full real resolution in RGBA_8888, with at most two images held at once.
                    reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                    display = projection.createVirtualDisplay("Quavilio remote screen", width,
                            height, metrics.densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            reader.getSurface(), null, null);
                    work.check();
                    // Checked after the display exists; a mismatch, or a missing administrator
                    // extra (NullPointerException), goes to the catch below, which records the
                    // failure and stops.
                    if (!administrator.equals(Store.prefs(this)
                            .getString("administratorRevision", ""))) {
                        throw new SecurityException("Administrator changed");
                    }
                    // Published only after every check passes, so diagnostics never see a
                    // half-started instance.
                    current = this;
                    ready = true;
                    CaptureRecovery.started(this);
                    lifecycle.started(System.currentTimeMillis());
                    record("started");
                    HeartbeatService.start(this);
                    worker = Executors.newSingleThreadScheduledExecutor();
                    // The first tick runs one second after start; later delays come from
                    // RemoteCadence.
                    worker.schedule(this::captureTick, 1, TimeUnit.SECONDS);
                }
            } catch (Exception exception) {
                // For example, a missing consent extra records
                // "start-failed-IllegalArgumentException".
                stopReason = "start-failed-" + exception.getClass().getSimpleName();
                record(stopReason);
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // A null intent comes from a restart with no start data; only a real stop intent disables
        // recovery, so the restart case leaves it enabled.
        if (intent != null) CaptureRecovery.disable(this);
        stopReason = intent == null ? "restart-without-consent" : "explicit-stop";
        stopSelf();
        return START_NOT_STICKY;
    }

    private void captureTick() {
        // Checked on every tick, before the session check, so a credential change ends capture
        // even when no session is open.
        if (!administrator.equals(Store.prefs(this).getString("administratorRevision", ""))) {
            CaptureRecovery.disable(this);
            stopReason = "administrator-changed";
            stopSelf();
            return;
        }
        long remoteSessionUntil = Store.prefs(this).getLong("remoteSessionUntil", 0L);
        // Read once so frame and the next delay agree on the same session state.
        boolean sessionActive = remoteSessionUntil > System.currentTimeMillis();
        try {
            // Frames are captured only while a remote session is active.
            if (sessionActive) frame();
        } finally {
            // Rescheduled in finally so a tick that throws still schedules the next one; after
            // shutdownNow no further tick is queued.
            if (!worker.isShutdown()) {
                worker.schedule(
                        this::captureTick,
                        RemoteCadence.delay(sessionActive, lifecycle.failures() == 0),
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    private void frame() {
        try (FleetRuntime.Work work = FleetRuntime.get(this).openGeneration(fleetGeneration);
             Image image = reader.acquireLatestImage()) {
            // No new image since the last acquire: nothing is sent and the lifecycle counters stay
            // unchanged.
            if (image == null) return;
            // Re-check the session window immediately before reading the frame.
            if (Store.prefs(this).getLong("remoteSessionUntil", 0L)
                    <= System.currentTimeMillis()) return;
            String sessionId = work.remoteSession();
            // An empty session id skips the frame without counting a failure.
            if (sessionId.isEmpty()) return;
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth();
            int height = image.getHeight();
            // Rows can be longer than width times pixel size; e.g. width 1080, pixel stride 4, row
            // stride 4352 gives 32 bytes of padding, an 1088-pixel-wide bitmap that matches the
            // buffer, then a crop back to 1080.
            int rowPadding = plane.getRowStride() - plane.getPixelStride() * width;
            Bitmap padded = Bitmap.createBitmap(width + rowPadding / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
            boolean sent;
            try {
                sent = send(work, sessionId, bitmap);
            } finally {
                // createBitmap can return its source when nothing changes, so the identity check
                // keeps a bitmap from being recycled twice.
                if (bitmap != padded) bitmap.recycle();
                padded.recycle();
            }
            // A frame too large to send counts as a failure.
            if (!sent) {
                lifecycle.failed("frame-too-large");
                return;
            }
            lifecycle.delivered(System.currentTimeMillis());
        } catch (Exception exception) {
            // Any failure, including a Rejected reply, is counted by its class name without
            // stopping the service.
            lifecycle.failed(exception.getClass().getSimpleName());
        }
    }

    /**
     * Scales, compresses and uploads one frame; shared by every capture source. Returns false,
     * without sending, when the JPEG is too large. The caller keeps and recycles bitmap.
     */
    static boolean send(FleetRuntime.Work work, String sessionId, Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The long side is capped at 1280 and never enlarged; e.g. 1080x2400 gives scale 0.533
        // and a 576x1280 frame.
        float scale = Math.min(1f, 1280f / Math.max(width, height));
        Bitmap output = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        output.compress(Bitmap.CompressFormat.JPEG, 55, bytes);
        // createBitmap and createScaledBitmap can return their source when nothing changes, so
        // identity checks keep a bitmap from being recycled twice.
        if (output != bitmap) output.recycle();
        // Frames over 500000 bytes count as a failure and are not sent.
        if (bytes.size() > 500_000) return false;
        RemoteTransport.request(work, "/api/device/remote/frame", new JSONObject()
                .put("sessionId", sessionId)
                .put("jpeg", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)));
        return true;
    }

    /**
     * One frame from a capture source other than this service, sent only during a live session.
     * Returns false when it failed; the failure is kept as captureLastError for diagnostics.
     */
    static boolean frame(Context context, Callable<Bitmap> capture) {
        try (FleetRuntime.Work work = FleetRuntime.get(context).open()) {
            String sessionId = work.remoteSession();
            if (sessionId.isEmpty()) return true;
            Bitmap bitmap = capture.call();
            try {
                return send(work, sessionId, bitmap);
            } finally {
                bitmap.recycle();
            }
        } catch (Exception e) {
            Store.prefs(context).edit().putString("captureLastError", e.toString()).apply();
            return false;
        }
    }

    @Override public void onDestroy() {
        // Only the published instance clears the static fields.
        if (current == this) {
            ready = false;
            current = null;
        }
        lifecycle.stopped(stopReason, System.currentTimeMillis());
        record(stopReason);
        // Stops further ticks and waits up to five seconds for a running frame to finish before
        // the reader and display it uses are released.
        if (worker != null) {
            worker.shutdownNow();
            try { worker.awaitTermination(5, TimeUnit.SECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (display != null) display.release();
        if (reader != null) reader.close();
        if (projection != null) projection.stop();
        HeartbeatService.start(this);
        super.onDestroy();
    }
}
