/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.config.keyvalue;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Read-only string values by key. Only {@link #valueOf(String)} is abstract; the typed readers
 * parse its result, so a value that does not parse throws when it is read.
 */
public interface KeyValueConfiguration {

    /**
     * Empty when no value is set for the key.
     */
    Optional<String> valueOf(String key);

    default String valueOf(String key, String defaultValue) {
        return valueOf(key).orElse(defaultValue);
    }

    /**
     * Throws NoSuchElementException when the key has no value.
     */
    default String requiredValueOf(String key) {
        return valueOf(key).orElseThrow(
                () -> new NoSuchElementException("No configuration value for key " + key));
    }

    /**
     * Accepts "true" and "false" in any case, surrounding blanks ignored. Any other text throws
     * IllegalArgumentException.
     */
    default Optional<Boolean> booleanValueOf(String key) {
        return valueOf(key).map(value -> parseBoolean(key, value));
    }

    default boolean booleanValueOf(String key, boolean defaultValue) {
        return booleanValueOf(key).orElse(defaultValue);
    }

    /**
     * Text that is no int throws NumberFormatException.
     */
    default Optional<Integer> intValueOf(String key) {
        return valueOf(key).map(String::trim).map(Integer::valueOf);
    }

    default Optional<Double> doubleValueOf(String key) {
        return valueOf(key).map(String::trim).map(Double::valueOf);
    }

    /**
     * Each key is looked up as prefix + key, plainly concatenated: no separator is added, so
     * "nonceStore." and "cleanupInterval" give "nonceStore.cleanupInterval".
     */
    default KeyValueConfiguration withPrefix(String prefix) {
        return new PrefixedKeyValueConfiguration(this, prefix);
    }

    /**
     * The map is copied, so later changes to it are not seen. A null value counts as absent, any
     * other value is used through toString().
     */
    static KeyValueConfiguration backedBy(Map<String, ?> values) {
        return new MapKeyValueConfiguration(values);
    }

    /**
     * Each key is a JNDI name looked up in the default InitialContext, which is created at the
     * first lookup.
     */
    static KeyValueConfiguration backedByInitialContext() {
        return new JndiKeyValueConfiguration(null);
    }

    private static boolean parseBoolean(String key, String value) {
        final String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return true;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return false;
        }
        throw new IllegalArgumentException("Value of " + key + " is no boolean: " + value);
    }
}
