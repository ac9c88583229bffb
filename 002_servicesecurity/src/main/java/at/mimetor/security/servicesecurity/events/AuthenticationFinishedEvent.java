/*
 * Publishes a marker event with no fields on SecurityEventBus through fire(); the private
 * constructor leaves fire() as the only way to create one.
 */
package at.mimetor.security.servicesecurity.events;

public final class AuthenticationFinishedEvent {

    private AuthenticationFinishedEvent()
    {
        // not for instantiation
    }

    public static void fire() {
        SecurityEventBus.INSTANCE.publishEvent(new AuthenticationFinishedEvent());
    }

    @Override
    public String toString() {
        return "AuthenticationFinishedEvent []";
    }
}
