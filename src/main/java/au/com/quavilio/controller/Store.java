/*
 * Holds the controller's SharedPreferences and the administrator credential: a PBKDF2 hash with a
 * random salt and a revision id replaced on every save. authenticate issues a single-use
 * Authentication tied to the current revision and a 30-second lifetime, and grantMaintenance
 * spends it to open a ten-minute maintenance window. Two volatile flags mark a credential save or
 * reset that has not been confirmed; while set they refuse verification or grants. The mutating
 * methods are synchronized on the class, and credential writes use commit so success is known
 * before a flag is cleared.
 */
package au.com.quavilio.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {
    static final class Authentication {
        /**
         * Fixed at construction: 30000 ms after authenticate created it.
         */
        private final long expires = System.currentTimeMillis() + 30_000L;
        private final String revision;
        /**
         * Set on the first grant attempt, whether or not that grant succeeds.
         */
        private boolean used;
        private Authentication(String revision) { this.revision = revision; }
    }

    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("controller", Context.MODE_PRIVATE); }
    /**
     * Stays true after a failed setPin, since it is cleared only after a successful commit; the
     * flag lives in memory only, so a new process starts with it false.
     */
    private static volatile boolean administratorSaveUnconfirmed;
    private static volatile boolean resetSaveUnconfirmed;

    /** True once a credential hash is stored and no credential save is pending. */
    static boolean administratorReady(Context context) {
        return !administratorSaveUnconfirmed && prefs(context).contains("hash");
    }

    static synchronized void log(Context context, String message) {
        SharedPreferences prefs = prefs(context);
        // Newest entry first; trimming to 10000 characters drops the oldest text, possibly
        // mid-entry.
        String entry = System.currentTimeMillis() + "  " + message + "\n" + prefs.getString("log", "");
        prefs.edit().putString("log", entry.substring(0, Math.min(10_000, entry.length()))).apply();
    }

    static byte[] derive(String pin, byte[] salt) throws Exception {
        // 120000 iterations with a 256-bit output, i.e. 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }

    static synchronized void setPin(Context context, String pin) throws Exception {
        // Credential and revision are written in one commit so a failed write leaves the
        // previous credential in place.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // Set before derive and commit, so an exception from either also leaves it set.
        administratorSaveUnconfirmed = true;
        if (!prefs(context).edit()
                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("hash", Base64.encodeToString(derive(pin, salt), Base64.NO_WRAP))
                .putString("administratorRevision", UUID.randomUUID().toString())
                .commit()) {
            throw new IOException("Administrator credential save failed");
        }
        administratorSaveUnconfirmed = false;
    }

    /** Verify an administrator knowledge factor without mutating shared authentication state. */
    static synchronized boolean verify(Context context, String pin) {
        // Only the reset flag is checked here; authenticate adds the credential-save flag.
        if (resetSaveUnconfirmed) return false;
        try {
            byte[] salt = Base64.decode(prefs(context).getString("salt", ""), Base64.DEFAULT);
            // Compares without stopping at the first differing byte; any decode or derivation
            // exception counts as a mismatch.
            return MessageDigest.isEqual(derive(pin, salt),
                    Base64.decode(prefs(context).getString("hash", ""), Base64.DEFAULT));
        } catch (Exception failure) { return false; }
    }

    static synchronized Authentication authenticate(Context context, String pin) {
        return verify(context, pin) && !administratorSaveUnconfirmed
                ? new Authentication(prefs(context).getString("administratorRevision", "")) : null;
    }

    static synchronized boolean grantMaintenance(Context context, Authentication authentication) {
        // Each authentication can be used once, before it expires, and only for the credential
        // revision it was issued for.
        if (authentication == null || authentication.used) return false;
        // Spent before any check, so a rejected attempt also uses up the token.
        authentication.used = true;
        // For example, a token issued before setPin rotates the revision is refused even within
        // its 30 seconds.
        if (resetSaveUnconfirmed || administratorSaveUnconfirmed
                || System.currentTimeMillis() >= authentication.expires
                || !authentication.revision.equals(prefs(context)
                .getString("administratorRevision", ""))) return false;
        // If the grant could not be saved, make sure no maintenance window remains open.
        if (!prefs(context).edit().putInt("authFailures", 0)
                .putBoolean("remoteConfiguration", false)
                .putLong("maintenanceUntil", System.currentTimeMillis() + 600_000L).commit()) {
            // Best effort: this fallback commit's own result is not checked.
            prefs(context).edit().putLong("maintenanceUntil", 0L).commit();
            return false;
        }
        return true;
    }

    static synchronized void resetAdministrator(Context context,
            String reviewedRevision, String salt, String hash,
            String lastReset) throws Exception {
        // Reject the reset if the credential changed since it was reviewed.
        if (!reviewedRevision.equals(prefs(context).getString("administratorRevision", ""))) {
            throw new SecurityException("Reset state changed");
        }
        // If the commit fails the flag stays set, so verify refuses every PIN until a later reset
        // succeeds in this process.
        resetSaveUnconfirmed = true;
        if (!prefs(context).edit()
                .putString("salt", salt).putString("hash", hash)
                .putString("administratorRevision", UUID.randomUUID().toString())
                .putString("lastAdministratorReset", lastReset)
                .putBoolean("portalManagedAdmin", false)
                .putInt("authFailures", 0).putLong("authBlockedUntil", 0L)
                .putLong("maintenanceUntil", 0L)
                .putBoolean("remoteConfiguration", false)
                .putBoolean("reportNow", true).commit()) {
            // Verification stays refused while the reset save is unconfirmed.
            throw new IOException("Password reset save unconfirmed");
        }
        resetSaveUnconfirmed = false;
    }

}
