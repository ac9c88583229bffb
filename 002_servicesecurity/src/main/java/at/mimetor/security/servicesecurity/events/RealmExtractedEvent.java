/*
 * Publishes the extracted realm name on SecurityEventBus; fire() is the only way to create the
 * event.
 */
package at.mimetor.security.servicesecurity.events;

import java.util.Objects;

public class RealmExtractedEvent {

    public final String realm;

    private RealmExtractedEvent(String realm) {
        // A null realm throws NullPointerException inside fire(), so no event is published.
        this.realm = Objects.requireNonNull(realm, "realm");
    }

    public static void fire(String realm) {
        SecurityEventBus.INSTANCE.publishEvent(new RealmExtractedEvent(realm));
    }

    @Override
    public String toString() {
        return "RealmExtractedEvent [realm=" + realm + "]";
    }
}
