package at.mimetor.security.servicesecurity.loginmodule;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Multiton that validates cached values through hooking into <code>getOrCreate()</code>
 * operations.
 *
 * @param <T> the specification type (the one used to create an instance)
 * @param <R> the result type (the one returned from <code>getOrCreate()</code>)
 * @param <K> the cache key type
 * @param <V> the cache value type
 */
abstract class ValidatingMultiton<T, R, K, V> {

    /**
     * This class never removes entries, so a cached value stays for the life of the instance.
     */
    private final ConcurrentMap<K, V> cache = new ConcurrentHashMap<>(64);

    /**
     * Extract the key for the cache from the instance specification object
     *
     * @param specification instance specification
     * @return cache key matching the given specification
     */
    protected abstract K keyOf(T specification);

    /**
     * Validate an existing cache entry against the given specification.
     *
     * If validation fails, the implementation is responsible for throwing an exception.
     *
     * @param specification instance specification
     * @param value         cached value
     */
    protected abstract void validate(T specification, V value);

    /**
     * Create and initialize a new instance.
     *
     * @param specification instance specification
     * @return a new instance
     */
    protected abstract V createValue(T specification);

    /**
     * The method is meant to serve as adapter between cached value instance and provided value
     * which gets returned to the caller.
     *
     * @param value cached value
     * @return the value as returned to the caller of <code>getOrCreate()</code>
     */
    protected abstract R resultOf(V value);

    /**
     * Gets an instance based on the given specification either from cache or by creation.
     *
     * Every time the cache is accessed to retrieve a value, it is validated.
     *
     * @param specification instance specification
     * @return an instance that either was created or taken from cache
     */
    public final R getOrCreate(T specification) {

        K cacheKey = keyOf(specification);

        // Validation runs inside the map's atomic compute for this key. If validate throws, the
        // exception reaches the caller and the entry stays cached. Returning the value unchanged
        // keeps the mapping.
        cache.computeIfPresent(cacheKey, (key, value) -> {
            validate(specification, value);
            return value;
        });

        // Creates a value only when no entry exists, and a value created here is returned without
        // validation. keyOf must not return null, because ConcurrentHashMap rejects null keys.
        return resultOf(
                cache.computeIfAbsent(cacheKey, key -> createValue(specification))
        );
    }
}
