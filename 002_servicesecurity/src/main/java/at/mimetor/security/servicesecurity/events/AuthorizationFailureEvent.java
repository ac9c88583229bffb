/*
 * Publishes an authorization failure marker with no fields on SecurityEventBus; the private
 * constructor makes fire() the only way to create it.
 */
package at.mimetor.security.servicesecurity.events;

public final class AuthorizationFailureEvent {

    private AuthorizationFailureEvent() {
        // not for instantiation
    }

    public static void fire() {
        SecurityEventBus.INSTANCE.publishEvent(new AuthorizationFailureEvent());
    }

    @Override
    public String toString() {
        return "AuthorizationFailureEvent []";
    }
}
