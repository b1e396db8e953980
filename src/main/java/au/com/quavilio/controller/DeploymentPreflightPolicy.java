/*
 * Turns preflight facts into a list of readable blocking reasons; an empty list means deployment
 * may proceed.
 */
package au.com.quavilio.controller;

import java.util.ArrayList;
import java.util.List;

/** Deterministic authority/resource gate. Snapshot availability is not an input. */
final class DeploymentPreflightPolicy {
    static List<String> blockers(boolean silentInstaller, boolean unfinishedInstall,
            boolean serviceAvailable, long usableBytes, long payloadBytes, boolean trustedAnnunciator,
            boolean targetLaunchable, boolean targetForeground) {
        List<String> reasons = new ArrayList<>();
        if (!silentInstaller) reasons.add("Silent installation authority unavailable");
        if (unfinishedInstall) reasons.add("Another Android installation is unfinished");
        if (!serviceAvailable) reasons.add("Remote control service is disconnected");
        // The payload must be 1 byte to 100 MiB and free space must cover three copies plus 32
        // MiB, so a 10 MiB APK needs at least 62 MiB usable.
        if (payloadBytes <= 0 || payloadBytes > 100L * 1024 * 1024 ||
                usableBytes < payloadBytes * 3 + 32 * 1024 * 1024)
            reasons.add("Insufficient staging space or invalid APK size");
        // Launchability is tested before foreground state, so at most one annunciator reason is
        // added.
        if (trustedAnnunciator && !targetLaunchable) reasons.add("Annunciator display app is not configured");
        else if (trustedAnnunciator && !targetForeground) reasons.add("Annunciator display app is not in the foreground");
        return reasons;
    }
}
