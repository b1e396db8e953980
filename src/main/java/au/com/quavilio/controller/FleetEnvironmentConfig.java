/*
 * Names the origin of each Fleet environment: DEV is the update host that manual pairing reaches,
 * PROD is the automatic enrollment origin of the installation link. An unpaired device starts in
 * DEV, and an origin outside these two has no environment.
 */
package au.com.quavilio.controller;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

final class FleetEnvironmentConfig {
    private static final Map<FleetEnvironmentSession.Environment, String> ORIGINS;

    static {
        Map<FleetEnvironmentSession.Environment, String> origins =
                new EnumMap<>(FleetEnvironmentSession.Environment.class);
        origins.put(FleetEnvironmentSession.Environment.DEV, "https://updates.example");
        origins.put(FleetEnvironmentSession.Environment.PROD, AutomaticEnrollmentOrigin.ORIGIN);
        ORIGINS = Collections.unmodifiableMap(origins);
    }

    static Map<FleetEnvironmentSession.Environment, String> origins() { return ORIGINS; }

    static FleetEnvironmentSession.Environment bootstrap() { return FleetEnvironmentSession.Environment.DEV; }

    static FleetEnvironmentSession.Environment environment(String origin) {
        for (Map.Entry<FleetEnvironmentSession.Environment, String> entry : ORIGINS.entrySet()) {
            if (entry.getValue().equals(origin)) return entry.getKey();
        }
        throw new IllegalArgumentException("Unknown Fleet origin");
    }
}
