/*
 * Publishes the consumer name from extracted credentials, together with optional extra named
 * values, on SecurityEventBus; fire() builds the event and hands it over in one step.
 */
package at.mimetor.security.servicesecurity.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CredentialsExtractedEvent {

    public final String consumer;

    private final Map<String, Object> additionalFields;

    private CredentialsExtractedEvent(String consumer, Map<String, Object> additionalFields) {
        this.consumer = Objects.requireNonNull(consumer, "consumer");

        // Copying the map keeps later changes by the caller out of the event; a null map becomes
        // an empty one, so getAdditionalField still works.
        if(additionalFields != null) {
            this.additionalFields = new HashMap<>(additionalFields);
        }
        else {
            this.additionalFields = Collections.emptyMap();
        }
    }

    /**
     * Returns null when the name is absent, including every lookup after a null map was passed to
     * fire().
     */
    public Object getAdditionalField(String name) {
        return additionalFields.get(name);
    }

    public static void fire(String consumer, Map<String, Object> additionalFields) {
        SecurityEventBus.INSTANCE.publishEvent(new CredentialsExtractedEvent(consumer, additionalFields));
    }

    @Override
    public String toString() {
        return "CredentialsExtractedEvent [consumer=" + consumer + ", additionalFields=" + additionalFields + "]";
    }
}
