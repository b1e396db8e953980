/*
 * A stand-in for Android's screen-capture grant, used by the tests and the start; it is not
 * Android's projection service. approved() is the result Android's consent screen returns when a
 * person taps "Start now": an Intent carrying a projection binder under
 * MediaProjectionManager.EXTRA_MEDIA_PROJECTION, from which getMediaProjection builds the app's
 * MediaProjection. The projection answers only what the framework asks of it here: start takes
 * its callback, and stop tells that callback. It composites nothing: the virtual display the app
 * makes with it stays blank.
 */
package au.com.quavilio.stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;

import java.lang.reflect.Proxy;

public final class ScreenCaptureGrant {
    private ScreenCaptureGrant() { }

    /** The consent screen's result data for an approved request: a fresh projection each time. */
    public static Intent approved() {
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start":
                            callback[0] = (IMediaProjectionCallback) args[0];
                            return null;
                        case "stop":
                            if (callback[0] != null) callback[0].onStop();
                            return null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        Binder binder = new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) {
                return IMediaProjection.Stub.DESCRIPTOR.equals(descriptor) ? projection : null;
            }
        };
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }
}
