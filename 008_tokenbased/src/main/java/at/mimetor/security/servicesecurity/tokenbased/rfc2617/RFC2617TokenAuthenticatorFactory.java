/*
 * Builds RFC 2617 digest authenticators per realm from key-value configuration. The password
 * digest check is always built, using the configured charset. When nonce validation is enabled, a
 * NonceAuthenticator is chained after it, wired with the realm's nonce store, the nonce lifetime,
 * the clock and a nonce-count policy chosen from configuration. The nonce store, lifetime, clock
 * and enable switch come from the inherited base factory.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.lang.function.Mapping;
import at.mimetor.security.servicesecurity.management.ManagementRegistry;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticator;
import at.mimetor.security.servicesecurity.tokenbased.common.AbstractTimeAndNonceTokenAuthenticatorFactory;
import at.mimetor.security.servicesecurity.tokenbased.rfc2617.noncecount.UsedNonceCount;

import java.nio.charset.Charset;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public final class RFC2617TokenAuthenticatorFactory
        extends AbstractTimeAndNonceTokenAuthenticatorFactory<RFC2617Request, String, RequestNonce, UsedNonce> {

    /**
     * This parameter is used to change the internal <code>Charset</code>.
     * 
     * default: <code>UTF-8</code>
     */
    public static final String CONFIG_KEY_CHARSET = "charset";
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * This parameter is used to specify how an invalid nonce count should be treat. Possible values:
     * <ul>
     * <li><code>anyGt0</code></li>
     * <li><code>incremented</code></li>
     * <li><code>incrementedByOne</code></li>
     * <li><code>slidingWindow</code></li>
     * </ul>
     * 
     * default: <code>slidingWindow</code>
     * 
     * @see CONFIG_KEY_SLIDING_WINDOW_SIZE
     */
    public static final String CONFIG_KEY_NONCE_COUNT_VALIDATION_POLICY = "nonceCount.validationPolicy";

    /**
     * This parameter is used to specify the sliding window size of the <code>slidingWindow</code> nonce count validation policy.
     * 
     * @see CONFIG_KEY_NONCE_COUNT_VALIDATION_POLICY
     */
    public static final String CONFIG_KEY_SLIDING_WINDOW_SIZE = "nonceCount.slidingWindowSize";

    /**
     * Turns the policy name into a supplier of fresh UsedNonceCount instances, for example
     * "incremented" gives UsedNonceCount::mustBeIncremented, and uses the sliding window policy
     * when the key is absent. slidingWindowSupplier is called on every evaluation, for the
     * "slidingWindow" entry and for orElse, whichever policy wins.
     */
    static final Function<KeyValueConfiguration, Supplier<UsedNonceCount>> USED_NONCE_COUNT_FACTORY
            = config -> config.valueOf(CONFIG_KEY_NONCE_COUNT_VALIDATION_POLICY)
                    .<Supplier<UsedNonceCount>>flatMap(validationPolicy ->
                            Mapping
                                    .of("anyGt0", (Supplier<UsedNonceCount>) UsedNonceCount::anyGreaterThanZero)
                                    .and("incremented", (Supplier<UsedNonceCount>) UsedNonceCount::mustBeIncremented)
                                    .and("incrementedByOne", (Supplier<UsedNonceCount>) UsedNonceCount::mustBeIncrementedByOne)
                                    .and("slidingWindow", slidingWindowSupplier(config))
                                    .apply(validationPolicy))
                    .orElse(slidingWindowSupplier(config));

    private static Supplier<UsedNonceCount> slidingWindowSupplier(KeyValueConfiguration configuration) {
        // The window size setting is handed over just as read from configuration, whether present
        // or not.
        return UsedNonceCount.slidingWindow(configuration.valueOf(CONFIG_KEY_SLIDING_WINDOW_SIZE));
    }

    public RFC2617TokenAuthenticatorFactory(ManagementRegistry managementRegistry) {
        super(managementRegistry);
    }

    @Override
    public TokenAuthenticator<RFC2617Request> authenticator(String realm, KeyValueConfiguration configuration) {
        Objects.requireNonNull(realm, "name");
        Objects.requireNonNull(configuration, "configuration");

        TokenAuthenticator<RFC2617Request> passwordDigestAuthenticator = new PasswordDigestAuthenticator(
                charset(configuration));

        // The nonce check is chained with andThen onto the password digest check; each
        // authenticator built here gets its own NonceAuthenticator and count supplier, while the
        // store comes from nonceStore(realm, configuration).
        if (nonceValidationEnabled(configuration)) {
            return passwordDigestAuthenticator
                    .andThen(new NonceAuthenticator(
                            nonceStore(realm, configuration), nonceLifetime(configuration),
                            USED_NONCE_COUNT_FACTORY.apply(configuration), clock));

        } else {
            return passwordDigestAuthenticator;
        }
    }

    private static Charset charset(KeyValueConfiguration configuration) {
        // An unknown or malformed charset name makes Charset.forName throw, so building the
        // authenticator fails; without the key, UTF-8 is used.
        return configuration.valueOf(CONFIG_KEY_CHARSET)
                .map(Charset::forName)
                .orElse(DEFAULT_CHARSET);
    }

}
