package at.mimetor.security.servicesecurity.tokenbased;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;

/**
 * Factory eines Token-Authenticators.
 *
 * @param <T>
 *            Token-Type
 */
public interface TokenAuthenticatorFactory<T> {

    /**
     * @param realm
     *            Name des Realms.
     * @param configuration
     *            Konfiguration for den TokenAuthenticator.
     * @return instanziierter TokenAuthenticator mit den expliziten Properties.
     */
    TokenAuthenticator<T> authenticator(String realm, KeyValueConfiguration configuration);

}
