package at.mimetor.security.servicesecurity.identityprovider;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;

/**
 * Single method, so a lambda or constructor reference can serve as a factory.
 */
@FunctionalInterface
public interface ConsumerIdentityProviderFactory {

    /**
     * Creates a new {@link ConsumerIdentityProvider}.
     *
     * @param source
     *            the source where the identity information is stored.
     * @param type
     *            the type of the data in source.
     * @param configuration
     *            the configuration for the factory itself and the resulting
     *            identity provider.
     * @return the identity provider.
     *
     */
    ConsumerIdentityProvider identityProviderFor(String source, String type, KeyValueConfiguration configuration);
}
