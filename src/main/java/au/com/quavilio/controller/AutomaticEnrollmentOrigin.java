/*
 * Always returns the one built-in enrollment origin. A configured URL is accepted only if it is
 * null, empty or exactly equal to that origin; any other value throws.
 */
package au.com.quavilio.controller;

/** Enrollment is pinned to a single Fleet origin. */
final class AutomaticEnrollmentOrigin {
    static final String ORIGIN = "https://enroll.example";

    static String resolve(String configuredUrl) {
        if (configuredUrl != null && !configuredUrl.isEmpty()
                && !ORIGIN.equals(configuredUrl)) {
            throw new IllegalArgumentException("Installation link is for a different Fleet environment");
        }
        return ORIGIN;
    }
}
