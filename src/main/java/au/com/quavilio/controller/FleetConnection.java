/*
 * Makes the two Fleet calls that happen before the device holds a credential: pairing with a code
 * and enrollment with an installation-link nonce. Each POSTs JSON straight to the environment's
 * origin, follows no redirects, reads at most 64 KiB of JSON back, and turns a status of 300 or
 * more into an IOException carrying the reply's "error".
 */
package au.com.quavilio.controller;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class FleetConnection {
    /** A null identity leaves "installIdentity" out of the request. */
    static JSONObject pair(String origin, String code, String identity) throws Exception {
        return post(origin, "/api/device/pair",
                new JSONObject().put("code", code).put("installIdentity", identity));
    }

    /** The reply also names the device: "name", "siteName" and "location". */
    static JSONObject enroll(String origin, String nonce, String identity) throws Exception {
        return post(origin, "/api/device/enroll",
                new JSONObject().put("nonce", nonce).put("installIdentity", identity));
    }

    private static JSONObject post(String origin, String path, JSONObject request) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            RemoteTransport.send(connection, request);
            int status = connection.getResponseCode();
            JSONObject response = RemoteTransport.reply(connection, status);
            if (status >= 300) {
                throw new RemoteTransport.Rejected(status, response.optString("error", "Server response " + status));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
