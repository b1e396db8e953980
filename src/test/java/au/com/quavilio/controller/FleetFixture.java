package au.com.quavilio.controller;

import android.content.Context;

import au.com.quavilio.stubs.AndroidKeyStoreProvider;
import au.com.quavilio.stubs.FleetServer;

import java.nio.file.Paths;
import java.util.List;

/**
 * The Fleet stand-in (stubs/) running in this JVM on 127.0.0.1:443, and a device paired with it.
 * Tests call server() first: it starts the stand-in once and empties its data folder.
 */
final class FleetFixture {
    static final String PASSWORD = "fixture-admin-password";
    private static FleetServer server;

    static FleetServer server() throws Exception {
        started().clear(true);
        return server;
    }

    /** Sets the administrator, then pairs with DEV through the stand-in; the runtime is ACTIVE. */
    static void pair(Context context) throws Exception {
        started();
        Store.setPin(context, PASSWORD);
        FleetRuntime.get(context).pair(FleetEnvironmentSession.Environment.DEV, "0427", true);
    }

    /** Bodies the stand-in received on that path since server(), oldest first. */
    static List<String> received(String path) throws Exception {
        return started().bodies(path);
    }

    private static FleetServer started() throws Exception {
        AndroidKeyStoreProvider.install();
        if (server == null) {
            // Each Robolectric sandbox loads this class anew; a stand-in started from another
            // sandbox still holds the port, so it is closed first.
            Object other = System.getProperties().get("fleet.server");
            if (other instanceof AutoCloseable) ((AutoCloseable) other).close();
            server = new FleetServer(Paths.get("target", "fleet-test-data"));
            System.getProperties().put("fleet.server", server);
        }
        return server;
    }
}
