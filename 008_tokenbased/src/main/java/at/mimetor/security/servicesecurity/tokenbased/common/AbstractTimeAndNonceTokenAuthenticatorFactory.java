/*
 * Provides the shared base for token authenticator factories that track nonces per realm.
 * Subclasses read the nonce settings from a realm's configuration through the protected helpers
 * and obtain a nonce store, always from an in-memory, JVM-local store factory created at
 * construction. The protected clock field is there for subclasses' own time checks.
 */
package at.mimetor.security.servicesecurity.tokenbased.common;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.lang.Arguments;
import at.mimetor.security.servicesecurity.management.ManagementRegistry;
import at.mimetor.security.servicesecurity.timestamp.Interval;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticatorFactory;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.ExpiringNonceStatusValue;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.NonceStore;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.NonceStoreFactory;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.impl.VmLocalInMemoryNonceStoreFactory;

import java.io.Serializable;
import java.time.Clock;
import java.time.Duration;
import java.util.Objects;

public abstract class AbstractTimeAndNonceTokenAuthenticatorFactory<
            T,
            N extends Serializable,
            R,
            V extends ExpiringNonceStatusValue
        > implements TokenAuthenticatorFactory<T> {

    /** Schalter, ob Nonce-Challenge-Response Schutz aktiviert ist. */
    public static final String CONFIG_KEY_NONCE_VALIDATION_ENABLED = "nonceValidationEnabled";

    public static final boolean DEFAULT_NONCE_VALIDATION_ENABLED = true;

    public static final String CONFIG_KEY_NONCE_LIFETIME = "nonceLifetime";

    public static final Duration DEFAULT_NONCE_LIFETIME = Duration.ofDays(1);

    public static final String NONCE_STORE_CONFIG_PREFIX = "nonceStore.";

    private final NonceStoreFactory<N, V> nonceStoreFactory;

    protected final Clock clock;

    public AbstractTimeAndNonceTokenAuthenticatorFactory(final ManagementRegistry managementRegistry) {
        this(
            Objects.requireNonNull(managementRegistry, "managementRegistry"),
            ServiceSecurityDefaults.tokenValidationClock()
        );
    }

    protected AbstractTimeAndNonceTokenAuthenticatorFactory(
            final ManagementRegistry managementRegistry,
            final Clock clock
    ) {
        // The store factory takes its own default UTC clock, so the clock passed here reaches
        // subclasses but not the nonce stores' expiry checks.
        this.nonceStoreFactory = new VmLocalInMemoryNonceStoreFactory<>(managementRegistry);
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    protected NonceStore<N, V> nonceStore(
            final String name,
            final KeyValueConfiguration configuration
    ) {
        // The store gets its lifetime from the top-level configuration, but its own settings only
        // through the view taken with the nonceStore. prefix.
        return this.nonceStoreFactory.createNonceStore(
            name,
            this.nonceLifetime(configuration),
            configuration.withPrefix(NONCE_STORE_CONFIG_PREFIX)
        );
    }

    protected Interval nonceLifetime(final KeyValueConfiguration configuration) {
        return Interval.ofPast(nonceLifetimePast(configuration));
    }

    /**
     * Without the key, the default true applies and nonce validation stays on.
     */
    protected boolean nonceValidationEnabled(final KeyValueConfiguration configuration) {
        return configuration.booleanValueOf(CONFIG_KEY_NONCE_VALIDATION_ENABLED)
            .orElse(DEFAULT_NONCE_VALIDATION_ENABLED);
    }

    private static Duration nonceLifetimePast(final KeyValueConfiguration configuration) {
        // Reads an ISO-8601 duration such as PT12H, falling back to one day; malformed text makes
        // Duration.parse throw.
        final var nonceLifetime = configuration.valueOf(CONFIG_KEY_NONCE_LIFETIME)
            .map(Duration::parse)
            .orElse(DEFAULT_NONCE_LIFETIME);
        // Zero or negative lifetimes such as PT0S are rejected, so every store gets a positive
        // window.
        return Arguments.require(
            nonceLifetime,
            Arguments.Predicates.greaterThan(Duration.ZERO),
            "nonceLifeTime muss positiv sein"
        );
    }

}
