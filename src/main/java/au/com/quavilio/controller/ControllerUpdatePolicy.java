/*
 * Decides whether a downloaded APK may replace the installed Controller, throwing
 * SecurityException for package or signer mismatches and IllegalArgumentException for version or
 * SDK problems, checked in that order.
 */
package au.com.quavilio.controller;

import java.util.Set;

final class ControllerUpdatePolicy {
  static void validate(String expectedPackage, String archivePackage, long installedBuild, long offeredBuild,
                       int currentSdk, int requiredSdk, Set<String> signingDigests, Set<String> offeredDigests) {
    if (!expectedPackage.equals(archivePackage)) throw new SecurityException("Update is not the Controller app");
    // Signer sets must be exactly equal, so adding or dropping a signer fails, and an empty
    // installed set always fails.
    if (signingDigests == null || signingDigests.isEmpty() || !signingDigests.equals(offeredDigests))
      throw new SecurityException("Update signing certificate does not match this Controller");
    if (offeredBuild <= installedBuild) throw new IllegalArgumentException("Controller is already up to date");
    if (requiredSdk > currentSdk) throw new IllegalArgumentException("Update requires a newer Android version");
  }
}
