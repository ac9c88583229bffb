/*
 * Supplies the default clock for token validation: the system clock in UTC.
 */
package at.mimetor.security.servicesecurity.tokenbased.common;

import java.time.Clock;

public final class ServiceSecurityDefaults {

    private ServiceSecurityDefaults() {
    }

    public static Clock tokenValidationClock() {
        return Clock.systemUTC();
    }

}
