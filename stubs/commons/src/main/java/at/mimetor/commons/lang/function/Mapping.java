/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.lang.function;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * A fixed table of keys and values used as a function: apply gives the value of a key, or empty
 * for an unknown key. Immutable; and() returns a new, larger mapping.
 */
public final class Mapping<K, V> implements Function<K, Optional<V>> {

    private final Map<K, V> entries;

    private Mapping(Map<K, V> entries) {
        this.entries = entries;
    }

    public static <K, V> Mapping<K, V> of(K key, V value) {
        return new Mapping<K, V>(Collections.emptyMap()).and(key, value);
    }

    /**
     * Keys and values must be non-null, and a key may be given only once.
     */
    public Mapping<K, V> and(K key, V value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        if (entries.containsKey(key)) {
            throw new IllegalArgumentException("Key mapped twice: " + key);
        }
        final Map<K, V> copy = new LinkedHashMap<>(entries);
        copy.put(key, value);
        return new Mapping<>(Collections.unmodifiableMap(copy));
    }

    @Override
    public Optional<V> apply(K key) {
        return Optional.ofNullable(entries.get(key));
    }

    @Override
    public String toString() {
        return "Mapping" + entries;
    }
}
