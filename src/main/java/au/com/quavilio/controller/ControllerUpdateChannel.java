/*
 * Builds the Controller APK address from a Fleet snapshot, refusing one that is missing, inactive,
 * or whose origin differs from the configured origin for its environment, and checks that a
 * binding has not changed.
 */
package au.com.quavilio.controller;

final class ControllerUpdateChannel {
  static String url(FleetEnvironmentSession.Snapshot snapshot) {
    if (snapshot == null || snapshot.state != FleetEnvironmentSession.State.ACTIVE
        || snapshot.environment == null
        || !snapshot.origin.equals(FleetEnvironmentConfig.origins().get(snapshot.environment)))
      throw new SecurityException("An active reviewed Fleet environment is required for updates");
    return snapshot.origin + "/install/controller.apk";
  }
  /**
   * Validates current first, so a binding that went inactive fails even when origin and generation
   * still match.
   */
  static void requireSame(String expectedOrigin, String expectedGeneration, FleetEnvironmentSession.Snapshot current) {
    url(current);
    if (!expectedOrigin.equals(current.origin) || !expectedGeneration.equals(current.generation))
      throw new SecurityException("Fleet binding changed; check for updates again");
  }
}
