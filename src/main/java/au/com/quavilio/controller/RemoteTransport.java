/*
 * Sends JSON requests to the fleet server over connections obtained from a FleetRuntime.Work,
 * reads back a size-limited JSON reply, and turns statuses of 300 or more into Rejected exceptions
 * that keep the status. request does the work; installProgress wraps it and swallows every
 * failure. result first saves the payload in preferences under a work-scoped key, then sends it,
 * and removes the saved copy only after the server accepts it or answers 409. Each connection is
 * handed back through work.release, whether the call returns or throws.
 */
package au.com.quavilio.controller;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class RemoteTransport {
    /**
     * Thrown only for parsed replies at or above 300, so callers can act on the status; the
     * message is the reply's "error" field when it has one.
     */
    static final class Rejected extends IOException {
        final int status;
        Rejected(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static HttpsURLConnection connect(FleetRuntime.Work work, String path) throws Exception {
        return work.connect(path);
    }

    static JSONObject request(FleetRuntime.Work work, String path, JSONObject request) throws Exception {
        HttpsURLConnection connection = connect(work, path);
        try {
            send(connection, request);
            int status = connection.getResponseCode();
            JSONObject response = reply(connection, status);
            // Checked after parsing and before returning or rejecting, so no reply is handed
            // back once the work fails its check.
            work.check();
            if (status >= 300) {
                throw new Rejected(status, response.optString("error", "Server response " + status));
            }
            return response;
        } finally {
            work.release(connection);
        }
    }

    /** Also used by FleetConnection, which talks to the Fleet before any Work exists. */
    static void send(HttpsURLConnection connection, JSONObject request) throws IOException {
        // A null request sends no body, so the connection keeps its default method; a non-null
        // one is POSTed as UTF-8 JSON with a fixed length.
        if (request != null) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] data = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(data); }
        }
    }

    static JSONObject reply(HttpsURLConnection connection, int status) throws Exception {
        try (InputStream input = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            // The error stream can be null, and then the failure is a plain IOException, not
            // Rejected, so status-based handling such as the 409 case does not apply.
            if (input == null) throw new IOException("Server response " + status);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // A body of exactly 65536 bytes is accepted; one more byte aborts the read.
                if (bytes.size() + read > 65536) throw new IOException("Response too large");
                bytes.write(buffer, 0, read);
            }
            // A body that is not JSON throws here, before the status is looked at.
            return new JSONObject(
                    new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    static void installProgress(FleetRuntime.Work work, String id, String stage) {
        try {
            request(work, "/api/device/remote/install-progress", new JSONObject()
                    .put("id", id)
                    .put("stage", stage));
        } catch (Exception ignored) {
            // Progress reports are best effort.
        }
    }

    static void result(Context context, FleetRuntime.Work work, String id, String state, String result) throws Exception {
        work.check();
        JSONObject payload = new JSONObject().put("id", id).put("state", state).put("result", result);
        String key = work.key("pendingResult", id);
        // Committed synchronously before sending, so a failed upload leaves the payload stored; a
        // failed commit stops before any network call.
        if (!Store.prefs(context).edit().putString(key, payload.toString()).commit()) {
            throw new IOException("Result storage failed");
        }
        try {
            request(work, "/api/device/remote/result", payload);
        } catch (Rejected rejected) {
            // A 409 rejection is treated as already recorded, so the pending copy is cleared.
            if (rejected.status != HttpsURLConnection.HTTP_CONFLICT) throw rejected;
        }
        work.check();
        // Reached only after success or a 409 and a passing check; any other failure keeps the
        // stored copy.
        Store.prefs(context).edit().remove(key).commit();
    }

}
