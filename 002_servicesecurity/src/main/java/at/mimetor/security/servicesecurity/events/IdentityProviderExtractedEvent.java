/*
 * Publishes the name of the identity provider in use on SecurityEventBus; fire() is the only way
 * to create the event.
 */
package at.mimetor.security.servicesecurity.events;

import java.util.Objects;

public class IdentityProviderExtractedEvent {

    public final String identityProvider;

    private IdentityProviderExtractedEvent(String identityProvider) {
        // A null name throws NullPointerException inside fire(), so the bus never sees the event.
        this.identityProvider = Objects.requireNonNull(identityProvider, "identityProvider");
    }

    public static void fire(String identityProvider) {
        SecurityEventBus.INSTANCE.publishEvent(new IdentityProviderExtractedEvent(identityProvider));
    }

    @Override
    public String toString() {
        return "IdentityProviderExtractedEvent [identityProvider=" + identityProvider + "]";
    }
}
