/*
 * Saves a JSON record before the Controller replaces itself and, after restart, compares it with
 * the current state to produce a one-line status message. prepare captures the Fleet binding
 * fields, a SHA-256 digest of the credential ciphertext, the expected version, the configured
 * target package and a permission snapshot, and writes them under one preference key. status
 * returns empty unless environment, origin and hashed binding still match, then checks version,
 * target and each permission entry in that order and returns the first difference found. Both
 * sides use permissions to take the snapshot.
 */
package au.com.quavilio.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Persists only a non-secret continuity fingerprint before APK replacement. The record tells which generation
 * initiated the update and lets the Controller report what state it found after restart.
 */
final class ControllerUpgradeRecord {
    private static final String KEY = "controllerUpgradeRecordV1";

    /**
     * Only a digest of the ciphertext is stored, Base64 without line breaks, so status can compare
     * it by plain string equality.
     */
    private static String binding(FleetRuntime.Work w) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(w.binding.credentialCiphertext.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Every requested permission maps to the string "true" or "false", plus three fixed keys for
     * install permission, battery exemption and accessibility, so status can compare entries with
     * getString.
     */
    static String permissions(Context c) throws Exception {
        TreeMap<String, String> states = new TreeMap<>();
        PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) for (String name : info.requestedPermissions)
            states.put(name, String.valueOf(c.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED));
        states.put("unknownSources", String.valueOf(c.getPackageManager().canRequestPackageInstalls()));
        PowerManager power = c.getSystemService(PowerManager.class);
        states.put("batteryExempt", String.valueOf(power.isIgnoringBatteryOptimizations(c.getPackageName())));
        String enabled = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(c, RemoteControlService.class);
        boolean on = false;
        // The setting is a colon-separated list of flattened component names; an entry that cannot
        // be unflattened yields null and simply fails equals.
        if (enabled != null) for (String flat : enabled.split(":"))
            if (service.equals(ComponentName.unflattenFromString(flat))) on = true;
        states.put("accessibilityEnabled", String.valueOf(on));
        return new JSONObject(states).toString();
    }

    static void prepare(Context c, FleetRuntime.Work w, String command, long version) throws Exception {
        w.check();
        JSONObject record = new JSONObject()
                .put("environment", w.binding.environment.name()).put("origin", w.binding.origin)
                .put("binding", binding(w)).put("generation", w.binding.generation)
                .put("command", command).put("version", version)
                .put("created", System.currentTimeMillis()).put("permissions", permissions(c))
                .put("target", Store.prefs(c).getString("target", ""));
        // commit writes synchronously and reports failure, so an unsaved record reaches the caller
        // as an IOException instead of being lost.
        if (!Store.prefs(c).edit().putString(KEY, record.toString()).commit())
            throw new IOException("Update recovery record could not be saved");
    }

    static String status(Context c, FleetRuntime.Work w) throws Exception {
        String stored = Store.prefs(c).getString(KEY, "");
        if (stored.isEmpty()) return "";
        JSONObject record = new JSONObject(stored);
        // A record made under another binding, environment or origin is treated exactly like no
        // record and yields empty.
        if (!record.getString("binding").equals(binding(w)) ||
                !record.getString("environment").equals(w.binding.environment.name()) ||
                !record.getString("origin").equals(w.binding.origin)) return "";
        long installed = AppManagement.version(c.getPackageManager().getPackageInfo(c.getPackageName(), 0));
        // Example: with recorded version 5, installed 6 means a later install overtook this one;
        // installed 4 means the update did not land, and the message then depends on whether the
        // current generation is the one that prepared it.
        if (installed > record.getLong("version"))
            return "Earlier Controller update superseded; saved Fleet connection recovered";
        if (installed != record.getLong("version"))
            return record.getString("generation").equals(w.binding.generation)
                    ? "Controller update prepared; installation not verified"
                    : "Update not installed; saved Fleet connection recovered";
        if (!record.getString("target").equals(Store.prefs(c).getString("target", "")))
            return "Update installed; display configuration changed";
        // The snapshot is stored as a nested JSON string; a count difference means declarations
        // changed, otherwise each saved key must match its current value, with an absent key
        // compared as "missing".
        JSONObject before = new JSONObject(record.getString("permissions"));
        JSONObject after = new JSONObject(permissions(c));
        if (before.length() != after.length())
            return "Update installed; permission declarations changed";
        for (Iterator<String> keys = before.keys(); keys.hasNext(); ) {
            String name = keys.next();
            if (!before.getString(name).equals(after.optString(name, "missing")))
                return "Update installed; permission state changed";
        }
        if (RemoteControlService.active == null) return "Update installed; waiting for remote-control service";
        return "Update installed; saved connection and permission checks passed";
    }
}
