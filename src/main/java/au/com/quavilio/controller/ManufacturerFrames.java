/*
 * Remote-session frames from the YF firmware's screencap, for devices where neither screen sharing
 * nor accessibility capture runs but a manufacturer capture was verified locally. HeartbeatService
 * creates it with the service and closes it on destroy; in between it ticks on its own thread at
 * RemoteCadence and uploads each screenshot through the frame code ScreenShareService shares.
 */
package au.com.quavilio.controller;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class ManufacturerFrames {
    private final Context context;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /** Whether the last frame was delivered; only the worker touches it. */
    private boolean healthy = true;

    ManufacturerFrames(Context context) {
        this.context = context;
        worker.schedule(this::tick, 1, TimeUnit.SECONDS);
    }

    private void tick() {
        boolean session = Store.prefs(context).getLong("remoteSessionUntil", 0L)
                > System.currentTimeMillis();
        try {
            // Screen sharing, then accessibility capture, take precedence, the order Setup shows.
            if (session && !ScreenShareService.ready
                    && !RemoteControlService.unattendedCaptureAvailable()
                    && YfManufacturer.captureAvailable(context)) {
                healthy = ScreenShareService.frame(context, () -> YfManufacturer.screenshot(context));
            }
        } finally {
            if (!worker.isShutdown()) {
                worker.schedule(this::tick, RemoteCadence.delay(session, healthy),
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    void close() { worker.shutdownNow(); }
}
