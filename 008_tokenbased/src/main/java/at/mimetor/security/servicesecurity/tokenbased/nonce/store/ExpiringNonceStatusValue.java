/*
 * Per-nonce stored value that decides, from the configured lifetime and the current instant,
 * whether its entry may be dropped.
 */
package at.mimetor.security.servicesecurity.tokenbased.nonce.store;

import at.mimetor.security.servicesecurity.timestamp.Interval;

import java.io.Serializable;
import java.time.Instant;

public interface ExpiringNonceStatusValue extends Serializable {

    boolean isExpired(Interval nonceLifetime, Instant now);

}
