/*
 * Publishes an authentication failure, carrying a cause text, on SecurityEventBus; fire() is the
 * only way to create one.
 */
package at.mimetor.security.servicesecurity.events;

import java.util.Objects;

public final class AuthenticationFailedEvent {

    public final String cause;

    private AuthenticationFailedEvent(String cause) {
        // A null cause throws NullPointerException inside fire(), so nothing is published.
        this.cause = Objects.requireNonNull(cause, "cause");
    }

    public static void fire(String cause) {
        SecurityEventBus.INSTANCE.publishEvent(new AuthenticationFailedEvent(cause));
    }

    @Override
    public String toString() {
        return "AuthenticationFailureEvent [cause=" + cause + "]";
    }
}
