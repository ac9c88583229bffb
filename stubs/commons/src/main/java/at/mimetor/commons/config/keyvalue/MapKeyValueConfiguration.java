/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.config.keyvalue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Values from a copy of a map. Equal maps give equal configurations.
 */
final class MapKeyValueConfiguration implements KeyValueConfiguration {

    private final Map<String, ?> values;

    MapKeyValueConfiguration(Map<String, ?> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(Objects.requireNonNull(values, "values")));
    }

    @Override
    public Optional<String> valueOf(String key) {
        return Optional.ofNullable(values.get(key)).map(Object::toString);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MapKeyValueConfiguration
                && values.equals(((MapKeyValueConfiguration) obj).values);
    }

    @Override
    public String toString() {
        return "MapKeyValueConfiguration" + values.keySet();
    }
}
