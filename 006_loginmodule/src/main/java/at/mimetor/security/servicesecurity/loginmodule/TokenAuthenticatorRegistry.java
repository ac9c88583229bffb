/*
 * Caches one token authenticator per pair of login module class and realm, built lazily by a
 * factory the caller supplies. Callers reach it through the single enum constant. The first
 * request for a pair runs the factory, and later requests for that pair get the cached instance
 * whatever configuration or factory they pass.
 */
package at.mimetor.security.servicesecurity.loginmodule;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticator;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticatorFactory;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.spi.LoginModule;

/**
 * Creates and Caches Token Authenticator Instances identified by realm and login module class
 *
 */
enum TokenAuthenticatorRegistry {

    SINGLETON;

    private final ConcurrentMap<TokenAuthenticatorCacheKey, TokenAuthenticator<?>> cache = new ConcurrentHashMap<>(64);

    @SuppressWarnings("unchecked")
    public <T> TokenAuthenticator<T> authenticator(Class<? extends LoginModule> loginModuleClass, KeyValueConfiguration configuration, String realm, TokenAuthenticatorFactory<T> factory) {

        TokenAuthenticatorCacheKey cacheKey = new TokenAuthenticatorCacheKey(loginModuleClass, realm);
        // ConcurrentHashMap runs the factory at most once per key, atomically. If the factory
        // returns null, nothing is stored. T is not part of the key, so callers that share a
        // module class and realm must expect the same token type.
        return (TokenAuthenticator<T>) cache.computeIfAbsent(cacheKey, key -> factory.authenticator(realm, configuration));
    }


    private static class TokenAuthenticatorCacheKey {
        private final Class<?> loginModuleClass;
        private final String realm;

        TokenAuthenticatorCacheKey(Class<?> loginModuleClass, String realm) {
            this.loginModuleClass = loginModuleClass;
            this.realm = realm;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Objects.hashCode and Objects.equals accept null, so a null realm still forms a
            // usable key.
            hash = 23 * hash + Objects.hashCode(this.loginModuleClass);
            hash = 23 * hash + Objects.hashCode(this.realm);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final TokenAuthenticatorCacheKey other = (TokenAuthenticatorCacheKey) obj;
            if (!Objects.equals(this.loginModuleClass, other.loginModuleClass)) {
                return false;
            }
            return Objects.equals(this.realm, other.realm);
        }

    }

}
