/*
 * Keeps nonce status values in a ConcurrentHashMap inside one JVM, keyed by nonce. ifAbsent stores
 * a value only for a nonce not yet present, ifPresent runs a check on an existing value while that
 * key's entry is held, and removeExpired, size and clear serve the periodic cleanup and the JMX
 * monitor. Expiry is judged with the injected clock against the lifetime given at construction.
 */
package at.mimetor.security.servicesecurity.tokenbased.nonce.store.impl;

import at.mimetor.commons.lang.function.throwing.ThrewCheckedException;
import at.mimetor.commons.lang.function.throwing.ThrowingConsumer;
import at.mimetor.security.servicesecurity.timestamp.Interval;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.ExpiringNonceStatusValue;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.NonceStore;

import java.io.Serializable;
import java.time.Clock;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In memory nonce store, welcher Nonces hinterlegt.
 * <p>
 * Man kann dann zu einer Nonce einen Wert speichern.
 * <p>
 * Es handelt sich um eine vm-lokale Implementierung; bei mehrere Instanzen der ganzen Anwendung updaten sich die
 * Stores nicht.
 *
 * @param <N>
 *            Nonce-Type.
 * @param <V>
 *            Value-Type.
 */
final class VmLocalInMemoryNonceStore<N extends Serializable, V extends ExpiringNonceStatusValue>
        implements NonceStore<N, V> {

    private static final Logger LOG = LoggerFactory.getLogger(VmLocalInMemoryNonceStore.class);

    /**
     * Compute operations on this map are atomic per key, so concurrent requests with the same
     * nonce cannot both create or both mutate its value at the same moment.
     */
    private final ConcurrentMap<N, V> store;
    private final Clock clock;
    private final Interval nonceLifetime;

    VmLocalInMemoryNonceStore(
            final Interval nonceLifetime,
            final Clock clock,
            final int initialCapacity,
            final float loadFactor,
            final int concurrencyLevel
    ) {
        this.store = new ConcurrentHashMap<>(initialCapacity, loadFactor, concurrencyLevel);
        this.nonceLifetime = nonceLifetime;
        this.clock = clock;
    }

    @Override
    public void ifAbsent(final N nonce, final Function<? super N, ? extends V> nonceCreator) {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(nonceCreator, "nonceCreator");
        // If the nonce already has a value, the creator is not called and the old value stays; a
        // creator returning null stores nothing.
        this.store.computeIfAbsent(nonce, nonceCreator);
    }

    private boolean hasValueExpired(final V usedNonce) {
        return usedNonce.isExpired(this.nonceLifetime, this.clock.instant());
    }

    void removeExpired() {
        // Checks every value against the same lifetime but takes a fresh clock reading per entry,
        // removing the whole entry when its value has expired.
        this.store.values().removeIf(this::hasValueExpired);
    }

    int size() {
        return this.store.size();
    }

    void clear() {
        this.store.clear();
    }

    @Override
    public void ifPresent(
            final N nonce,
            final ThrowingConsumer<? super V, TokenNotAuthenticException> nonceMutator
    ) throws TokenNotAuthenticException {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(nonceMutator, "nonceMutator");
        try {
            // The mutator runs while the map holds this key's entry and the same value is
            // returned, so the entry is kept; an absent nonce skips the mutator without error.
            this.store.computeIfPresent(nonce, (k, v) -> {
                nonceMutator.toUnchecked().accept(v);
                return v;
            });
        } catch (final ThrewCheckedException ex) {
            LOG.trace(ex.getMessage(), ex);
            throw ex.checkedCauseAs(TokenNotAuthenticException.class);
        }
    }

}
