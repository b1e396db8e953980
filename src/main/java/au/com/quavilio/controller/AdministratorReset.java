/*
 * Describes the administrator credential for the heartbeat, so the Fleet can prepare a reset: the
 * revision a reset must name, when the last reset happened, and the key derivation Store uses.
 * The credential itself is never included.
 */
package au.com.quavilio.controller;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class AdministratorReset {
    static JSONObject descriptor(Context context, FleetRuntime.Work work) throws Exception {
        work.check();
        SharedPreferences prefs = Store.prefs(context);
        // The derivation parameters are the ones Store.derive uses.
        return new JSONObject()
                .put("revision", prefs.getString("administratorRevision", ""))
                .put("lastReset", prefs.getString("lastAdministratorReset", ""))
                .put("algorithm", "PBKDF2WithHmacSHA256")
                .put("iterations", 120_000)
                .put("keyBits", 256);
    }
}
