/*
 * Gates an Android screen-capture consent flow behind an authenticated maintenance window, a
 * device generation and an administrator revision. Its state lives in shared preferences plus an
 * in-memory CaptureAuthorization. configure arms it, and disable revokes it with both a preference
 * write and a synced marker file. onSession then starts at most one consent request per new remote
 * session by launching CaptureRecoveryActivity, which calls valid and deliver; the capture service
 * later calls consume and started. failed and status turn lost or refused requests into
 * "consent-required", and every mutating entry point is synchronized on the class so ticket checks
 * and preference updates don't interleave.
 */
package au.com.quavilio.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class CaptureRecovery {
    private static final String PREFIX = "captureRecovery";
    /**
     * Ticket state is held only in memory, so a process restart drops any pending request; status
     * covers that by reporting consent-required while Blocked is set and nothing is awaiting.
     */
    private static final CaptureAuthorization requests = new CaptureAuthorization();
    /**
     * Raised by disable before anything is persisted, so revoked() is true at once even if both
     * the marker file and the preference write fail.
     */
    private static volatile boolean revokedInProcess;
    /**
     * True only when disable could save neither the marker file nor the preferences; status
     * reports it ahead of every other state.
     */
    private static volatile boolean revocationSaveFailed;
    private CaptureRecovery() {
    }
    private static File revocationFile(Context context) {
        return new File(context.getFilesDir(), "capture-recovery-revoked");
    }
    private static boolean revoked(Context context) {
        return revokedInProcess || revocationFile(context).exists();
    }
    private static String revision(Context context) {
        return Store.prefs(context).getString("administratorRevision", "");
    }
    /**
     * Stored settings count only if both the generation and the administrator revision still match
     * what configure saved, so a later administrator change makes an armed setup read as off.
     */
    private static boolean scoped(Context context, String generation) {
        SharedPreferences p = Store.prefs(context);
        return generation.equals(p.getString(PREFIX + "Generation", "")) && revision(context).equals(
                p.getString(PREFIX + "Administrator", ""));
    }
    static synchronized void configure(Context context, boolean enabled) throws Exception {
        if (!enabled) {
            disable(context);
            return;
        }
        if (requests.pending()) throw new IllegalStateException("Complete the pending Android request first");
        try (FleetRuntime.Work work = FleetRuntime.get(context).open()) {
            synchronized (Store.class) {
                // Arming needs API level 27 exactly, a ready administrator and a maintenanceUntil
                // time still in the future; the default 0 always fails that test.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1 || !Store.administratorReady(context) || Store.prefs(context)
                        .getLong("maintenanceUntil", 0) <= System.currentTimeMillis())
                    throw new SecurityException("Authenticated maintenance required");
                work.check();
                // commit is used so a failed write is seen; disable then leaves recovery in a
                // known revoked state before the error is thrown.
                if (!Store.prefs(context).edit().putString(PREFIX + "Generation", work.binding.generation)
                        .putString(PREFIX + "Administrator", revision(context))
                        .putBoolean(PREFIX + "Enabled", true).putBoolean(PREFIX + "Blocked", false)
                        .putString(PREFIX + "Status", "armed").putBoolean("reportNow", true).commit()) {
                    disable(context);
                    throw new IOException("Recovery save failed");
                }
                // Preferences are written before the marker is removed, so if deletion fails
                // revoked() still sees the file and recovery stays off even though Enabled is
                // true.
                if (revocationFile(context).exists() && !revocationFile(context).delete()) throw new IOException(
                        "Recovery remains revoked");
                revokedInProcess = false;
                revocationSaveFailed = false;
                requests.revoke();
            }
        }
    }
    static synchronized boolean disable(Context context) {
        requests.revoke();
        // Requests are dropped and the flag raised first, so no ticket can pass valid while the
        // slower saves run.
        revokedInProcess = true;
        boolean durable = false;
        // The marker is fsynced so the revocation outlasts a crash; any I/O failure just leaves
        // durable false.
        try (FileOutputStream out = new FileOutputStream(revocationFile(context))) {
            out.write(1);
            out.getFD().sync();
            durable = true;
        } catch (IOException ignored) {
        }
        boolean committed = Store.prefs(context).edit().putBoolean(PREFIX + "Enabled", false)
                .putBoolean(PREFIX + "Blocked", true).putString(PREFIX + "Status", "off")
                .putBoolean("reportNow", true).commit();
        // Either record alone keeps recovery off after a restart: if the file fails but the commit
        // succeeds, this is false and the method returns true.
        revocationSaveFailed = !committed && !durable;
        if (revocationSaveFailed) {
            Log.e("CaptureRecovery", "Recovery stopped, but durable revocation could not be saved");
        }
        return !revocationSaveFailed;
    }
    /**
     * Moves the armed scope to the restored generation only when it was scoped to the generation
     * the backup was taken from; otherwise it stays unscoped and reads as off.
     */
    static void restored(Context context, String takenGeneration, String restoredGeneration) {
        if (scoped(context, takenGeneration)) Store.prefs(context).edit().putString(PREFIX + "Generation",
                restoredGeneration).commit();
    }
    static synchronized String beginManual(Context context, String generation) {
        return requests.begin(generation, revision(context), false, SystemClock.elapsedRealtime());
    }
    static synchronized void cancel(String ticket) {
        requests.cancel(ticket);
    }
    static synchronized void closed(String ticket) {
        requests.release(ticket);
    }
    static synchronized void onSession(Context context, FleetRuntime.Work work) throws Exception {
        if (revoked(context) || Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1 || ScreenShareService.ready) return;
        if (requests.pending()) return;
        String session = work.remoteSession();
        SharedPreferences p = Store.prefs(context);
        // An empty session, lost scope, disabled state, Blocked (default true) or a session equal
        // to LastSession all return early, so each remote session prompts at most once.
        if (session.isEmpty() || !scoped(context, work.binding.generation) || !p.getBoolean(
                PREFIX + "Enabled", false) || p.getBoolean(PREFIX + "Blocked", true) || session.equals(
                p.getString(PREFIX + "LastSession", ""))) return;
        work.check();
        String ticket = requests.begin(work.binding.generation, revision(context), true,
                SystemClock.elapsedRealtime());
        if (ticket == null) return;
        // Blocked and LastSession are committed before the activity starts, so no second prompt
        // opens until started() clears Blocked; if the commit fails the ticket is released and
        // nothing is shown.
        if (!p.edit().putBoolean(PREFIX + "Blocked", true).putString(PREFIX + "Status",
                "consent-pending").putString(PREFIX + "LastSession", session).putBoolean("reportNow",
                true).commit()) {
            requests.release(ticket);
            return;
        }
        try {
            context.startActivity(new Intent(context, CaptureRecoveryActivity.class).putExtra("ticket", ticket)
                    .putExtra("generation", work.binding.generation).putExtra("administrator",
                            revision(context)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
            // failed runs while the ticket is still owned, so consent-pending becomes
            // consent-required before the release.
            failed(context, ticket);
            requests.release(ticket);
        }
    }
    static synchronized boolean valid(Context context, String ticket, String generation, String administrator) {
        // The work is opened for the request's own generation; any exception, including a failed
        // check, yields false.
        try (FleetRuntime.Work work = FleetRuntime.get(context).openGeneration(generation)) {
            work.check();
            if (!administrator.equals(revision(context)) || !requests.valid(ticket, generation,
                    administrator, SystemClock.elapsedRealtime())) return false;
            // Recovery requests must also still be unrevoked, in scope, enabled and tied to a live
            // remote session; manual requests skip these checks.
            if (requests.isRecovery()) {
                if (revoked(context) || !scoped(context, generation) || !Store.prefs(context).getBoolean(
                        PREFIX + "Enabled", false)) return false;
                if (work.remoteSession().isEmpty()) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
    static synchronized boolean deliver(Activity activity, String ticket, String generation,
            String administrator, int result, Intent consent) {
        if (!valid(activity, ticket, generation, administrator) || !requests.approve(ticket,
                result == Activity.RESULT_OK, consent != null, generation, administrator,
                SystemClock.elapsedRealtime())) {
            failed(activity, ticket);
            return false;
        }
        try {
            // The ticket, generation and administrator travel with the consent so the service can
            // pass the same values to consume; the ticket is not released here.
            activity.startForegroundService(new Intent(activity, ScreenShareService.class)
                    .putExtra("consent", consent).putExtra("captureTicket", ticket)
                    .putExtra("captureGeneration", generation).putExtra("captureAdministrator",
                            administrator));
            return true;
        } catch (RuntimeException ignored) {
            failed(activity, ticket);
            return false;
        }
    }
    static synchronized boolean consume(Context context, Intent intent) {
        String ticket = intent.getStringExtra("captureTicket"), generation = intent.getStringExtra(
                "captureGeneration"), administrator = intent.getStringExtra("captureAdministrator");
        // Read before consume and release, which may reset the request kind.
        boolean recovery = requests.isRecovery();
        boolean ok = administrator != null && generation != null && valid(context, ticket, generation,
                administrator) && requests.consume(ticket, generation, administrator,
                SystemClock.elapsedRealtime());
        // Released on every path, so a refused or repeated intent can't keep the slot pending.
        requests.release(ticket);
        if (ok && recovery) {
            Store.prefs(context).edit().putString(PREFIX + "Status", "approved").commit();
        }
        return ok;
    }
    /**
     * Only an approved recovery clears Blocked and re-arms, letting the next new remote session
     * prompt again.
     */
    static synchronized void started(Context context) {
        if ("approved".equals(Store.prefs(context).getString(PREFIX + "Status", ""))) Store.prefs(
                context).edit().putBoolean(PREFIX + "Blocked", false).putString(PREFIX + "Status",
                "armed").commit();
    }
    static synchronized void failed(Context context, String ticket) {
        // Ownership is read before cancel drops it, so a stale ticket never changes the status.
        boolean owned = requests.owns(ticket);
        requests.cancel(ticket);
        if (owned && "consent-pending".equals(Store.prefs(context).getString(PREFIX + "Status", ""))) {
            Store.prefs(context).edit().putString(PREFIX + "Status", "consent-required").putBoolean(
                    "reportNow", true).commit();
        }
    }
    static String label(Context context) {
        String status = status(context);
        if ("armed".equals(status)) return "ready to request";
        if ("consent-pending".equals(status)) return "awaiting Android";
        if ("consent-required".equals(status)) return "local approval required";
        if ("off-save-failed".equals(status)) return "off; save failed";
        return "off";
    }
    static String status(Context context) {
        try {
            if (revocationSaveFailed) return "off-save-failed";
            if (revoked(context)) return "off";
            if (!scoped(context, FleetRuntime.get(context).snapshot().generation)
                    || !Store.prefs(context).getBoolean(PREFIX + "Enabled", false)) return "off";
            // Blocked with nothing awaiting covers a consent-pending status left by a dead process
            // or an expired request.
            if (Store.prefs(context).getBoolean(PREFIX + "Blocked", true) && !requests.awaiting(
                    SystemClock.elapsedRealtime())) return "consent-required";
            return Store.prefs(context).getString(PREFIX + "Status", "off");
        } catch (Exception ignored) {
            return "off";
        }
    }
}
