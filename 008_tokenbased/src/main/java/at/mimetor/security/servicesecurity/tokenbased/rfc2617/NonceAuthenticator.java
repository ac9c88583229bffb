/*
 * Checks the nonce part of an RFC 2617 digest request against per-nonce state held in a
 * NonceStore. Each call parses the request into a RequestNonce and makes sure the store has a
 * UsedNonce for that nonce value. The stored entry then validates the request's count and lifetime
 * against the injected clock.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617;

import at.mimetor.security.servicesecurity.timestamp.Interval;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticator;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.NonceStore;
import at.mimetor.security.servicesecurity.tokenbased.rfc2617.noncecount.UsedNonceCount;

import java.time.Clock;
import java.util.Objects;
import java.util.function.Supplier;

final class NonceAuthenticator implements TokenAuthenticator<RFC2617Request> {

    private final NonceStore<String, UsedNonce> nonceStore;
    private final Interval nonceLifetime;
    private final Supplier<UsedNonceCount> usedNonceCountSupplier;
    private final Clock clock;

    NonceAuthenticator(NonceStore<String, UsedNonce> nonceStore, Interval nonceLifetime,
            Supplier<UsedNonceCount> usedNonceCountSupplier, Clock clock) {
        this.nonceLifetime = Objects.requireNonNull(nonceLifetime, "nonceLifetime");
        this.nonceStore = Objects.requireNonNull(nonceStore, "nonceStore");
        this.usedNonceCountSupplier = Objects.requireNonNull(usedNonceCountSupplier, "usedNonceCountSupplier");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public void authenticateToken(RFC2617Request given, String originalPassword) throws TokenNotAuthenticException {
        try {
            // A null or empty nonce or count throws TokenNotAuthenticException here directly; a
            // count that is not hex throws IllegalArgumentException, which the catch below
            // converts.
            RequestNonce requestNonce = new RequestNonce(given);
            String nonceStoreKey = requestNonce.nonce;
            // Each new entry gets its own UsedNonceCount from the supplier, so every nonce value
            // tracks its counts separately from the others.
            nonceStore.ifAbsent(nonceStoreKey, nonce -> new UsedNonce(nonce, this.usedNonceCountSupplier.get()));
            nonceStore.ifPresent(nonceStoreKey,
                    storedNonce -> storedNonce.validateRequest(requestNonce, nonceLifetime, clock.instant()));

        } catch (IllegalArgumentException ex) {
            throw new TokenNotAuthenticException("Invalides Nonce-Daten im Request", ex);
        }
    }

}
