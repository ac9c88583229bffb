/*
 * Publishes the exception raised for an invalid token on SecurityEventBus; fire() is the only way
 * to create the event.
 */
package at.mimetor.security.servicesecurity.events;

import java.util.Objects;

public class InvalidTokenDetectedEvent {

    public final Exception cause;

    private InvalidTokenDetectedEvent(Exception cause) {
        // A null cause throws NullPointerException before anything is published.
        this.cause = Objects.requireNonNull(cause, "cause");
    }

    public static void fire(Exception cause) {
        SecurityEventBus.INSTANCE.publishEvent(new InvalidTokenDetectedEvent(cause));
    }

    @Override
    public String toString() {
        return "InvalidTokenDetectedEvent [cause=" + cause + ']';
    }
}
