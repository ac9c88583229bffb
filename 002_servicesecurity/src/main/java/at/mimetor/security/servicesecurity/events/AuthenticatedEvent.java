/*
 * Publishes a marker event with no fields on SecurityEventBus through fire(); the private
 * constructor makes fire() the only way to create one.
 */
package at.mimetor.security.servicesecurity.events;

public final class AuthenticatedEvent {

    private AuthenticatedEvent()
    {
        // not for instantiation
    }

    public static void fire() {
        SecurityEventBus.INSTANCE.publishEvent(new AuthenticatedEvent());
    }

    @Override
    public String toString() {
        return "AuthenticationSuccessEvent []";
    }
}
