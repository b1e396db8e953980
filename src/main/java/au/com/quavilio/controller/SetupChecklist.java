/*
 * Text builders that turn device and pairing state into the status and help sentences of a setup
 * checklist, plus a helper that tries alternative actions and a CaptureRequest that holds one
 * pending screen-capture request. The builders read no Android state themselves; callers pass the
 * API level and flags. CaptureRequest takes a snapshot in begin and compares it in finish with
 * values at result time; finish always clears it, so each request is judged once.
 */
package au.com.quavilio.controller;

final class SetupChecklist {
    private SetupChecklist() { }

    /**
     * When not configured, target and heartbeat are ignored; otherwise heartbeat must be non-null,
     * an empty value meaning no heartbeat yet and any other shown as given.
     */
    static String reporting(boolean configured, String target, String heartbeat) {
        if (!configured) {
            return "Not paired or reporting paused. Open Pairing to connect Fleet first.";
        }
        return "Paired locally with " + target + ". "
                + (heartbeat.isEmpty()
                ? "No successful heartbeat recorded yet."
                : "Last heartbeat recorded on this device: " + heartbeat
                + " (may predate this pairing).");
    }

    static String viewing(int api, boolean sharing, boolean accessibilityCapture,
                          boolean targetCapture) {
        // Checked in priority order: a running service wins, then accessibility capture, counted
        // only on API 30 and above, then a locally verified manufacturer capture.
        if (sharing) return "Screen-sharing service running.";
        // For example, API 29 with accessibilityCapture true falls through to targetCapture or the
        // no-source message.
        if (api >= 30 && accessibilityCapture) return "Android accessibility capture is available.";
        if (targetCapture) return "Manufacturer capture was verified locally.";
        return "No capture source ready. Approve Android's screen-capture prompt below to enable viewing.";
    }

    /**
     * Only the last sentence depends on api, split at 30.
     */
    static String viewingHelp(int api) {
        return "Tap Share screen, then approve Android's prompt (usually Start now). "
                + "Approve again after reboot or a stopped service only if Android asks. "
                + "A new capture request is needed; some Android 8.1 firmware can remember your explicit approval. "
                + (api < 30
                ? "On this Android version, Accessibility enables touch but does not capture the screen."
                : "On Android 11+, Accessibility may also provide capture.");
    }

    static String touch(boolean accessibilityConnected) {
        return accessibilityConnected
                ? "Quavilio Remote Control service connected."
                : "Quavilio Remote Control service is not connected.";
    }

    static String installation(boolean unknownAppsAllowed, boolean managed, boolean appInstalled) {
        // A managed setup or installed app takes precedence over the unknown-apps setting.
        if (managed || appInstalled) {
            return "Managed installation capability reported. Each deployment still needs its own compatibility and outcome checks.";
        }
        return unknownAppsAllowed
                ? "Android allows this Controller to request installs. Each APK still requires Android's local installation approval."
                : "Not allowed. Only needed if you want this Controller to install or update apps; reporting, viewing and touch do not need it.";
    }

    static String kiosk(int api, boolean owner) {
        // Below API 28 the owner flag is never consulted.
        if (api < 28) {
            return "External-app kiosk activation is unavailable on Android 8.1 in this build. "
                    + "Target-app integration or Android 9+ is required.";
        }
        return owner
                ? "Device Owner is provisioned. Kiosk activation is a separate, optional policy change."
                : "Device Owner is not provisioned. It is a separate managed-device provisioning step, not an Android permission toggle.";
    }

    static String recovery(boolean enabled, String app, boolean launchable,
                           boolean touchConnected) {
        // Stops at the first unmet condition, in order: enabled, an app configured, the app
        // launchable, touch connected.
        if (!enabled) {
            return "Automatic recovery is off. It is optional for remote setup.";
        }
        if (app.isEmpty()) {
            return "Automatic recovery is enabled but no Annunciator app is configured. "
                    + "Choose an installed app and save its configuration; no target can be recovered yet.";
        }
        if (!launchable) {
            return "Automatic recovery is enabled but the saved Annunciator app is not launchable. "
                    + "Choose an installed app and save its configuration.";
        }
        if (!touchConnected) {
            return "Automatic recovery is enabled but Quavilio Remote Control is not connected. "
                    + "Recovery cannot run until Accessibility is enabled.";
        }
        return "Automatic recovery is configured for " + app + ". "
                + "It pauses during maintenance; configuration alone does not verify that the app is healthy or has recovered.";
    }

    static boolean canChangeRecovery(boolean currentlyEnabled, boolean confirmedController,
                                     boolean touchConnected) {
        // Changing is always allowed while recovery is off; while on, it needs both a confirmed
        // controller and a connected touch service, e.g. confirmed but disconnected gives false.
        return !currentlyEnabled || (confirmedController && touchConnected);
    }

    /** Runs the actions in order and returns the index of the first that does not throw, or -1. */
    static int firstAvailable(Runnable... actions) {
        // Actions after the first success never run; an empty list returns -1, and only
        // RuntimeException moves on, so an Error propagates.
        for (int index = 0; index < actions.length; index++) {
            try {
                actions[index].run();
                return index;
            } catch (RuntimeException ignored) {
                // Try the next action.
            }
        }
        return -1;
    }

    static final class CaptureRequest {
        private String generation;
        private String administrator;

        /**
         * Pending is judged by generation alone, which begin sets together with administrator.
         */
        boolean pending() { return generation != null; }

        /**
         * An empty generation is refused but an empty administrator is accepted; only a null
         * administrator is refused.
         */
        boolean begin(boolean sessionAllowed, boolean confirmedController,
                      String activeGeneration, String activeAdministrator) {
            // Only one request can be pending. A completion is checked against this snapshot
            // rather than the values current at result time.
            if (pending() || !sessionAllowed || !confirmedController
                    || activeGeneration == null || activeGeneration.isEmpty()
                    || activeAdministrator == null) return false;
            generation = activeGeneration;
            administrator = activeAdministrator;
            return true;
        }

        boolean finish(boolean sessionAllowed, boolean confirmedController,
                       boolean resultOk, boolean serviceRunning, String currentGeneration,
                       String currentAdministrator) {
            // With no pending request this is false; a null current generation or administrator
            // also fails the equals checks.
            boolean valid = pending() && sessionAllowed && confirmedController && resultOk
                    && serviceRunning && generation.equals(currentGeneration)
                    && administrator.equals(currentAdministrator);
            // Cleared even when invalid, so a rejected result cannot be retried against the same
            // request.
            clear();
            return valid;
        }

        void clear() {
            generation = null;
            administrator = null;
        }
    }
}
