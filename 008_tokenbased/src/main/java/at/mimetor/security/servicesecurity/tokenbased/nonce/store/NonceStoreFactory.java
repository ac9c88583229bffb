/*
 * Builds a named nonce store whose values are judged for expiry against the given lifetime, with
 * further settings taken from the given configuration.
 */
package at.mimetor.security.servicesecurity.tokenbased.nonce.store;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.security.servicesecurity.timestamp.Interval;

import java.io.Serializable;

public interface NonceStoreFactory<N extends Serializable, V extends ExpiringNonceStatusValue> {

    NonceStore<N, V> createNonceStore(
            String name,
            Interval nonceLifetime,
            KeyValueConfiguration configuration
    );

}
