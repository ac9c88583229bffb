/*
 * Rejects a timestamped token that has no nonce, then checks that nonce through the nonce store
 * against the configured nonce timeout at the clock's current instant.
 * TimestampCheckingTokenAuthenticatorFactory appends it to its chain only when nonce validation is
 * enabled.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

import at.mimetor.security.servicesecurity.timestamp.Interval;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticator;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;
import at.mimetor.security.servicesecurity.tokenbased.nonce.Nonce;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.NonceStore;

import java.time.Clock;
import java.util.Base64;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NonceAuthenticator implements TokenAuthenticator<TimestampedNonceToken> {

	private static final Logger LOG = LoggerFactory.getLogger(NonceAuthenticator.class);

	private final NonceStore<Nonce, UsedNonce> nonceStore;
	private final Interval nonceTimeout;

	private final Clock clock;

	NonceAuthenticator(NonceStore<Nonce, UsedNonce> nonceStore, Interval nonceTimeout, Clock clock) {
		this.nonceTimeout = Objects.requireNonNull(nonceTimeout, "nonceTimeout");
		this.nonceStore = Objects.requireNonNull(nonceStore, "nonceStore");
		this.clock = Objects.requireNonNull(clock, "clock");
	}


	@Override
	public void authenticateToken(final TimestampedNonceToken token, final String originalPassword) throws TokenNotAuthenticException {
		final Nonce nonce = token.nonce();
		if (nonce == null) {
			throw new TokenNotAuthenticException("Kein Nonce geliefert");
		}

		// The nonce bytes are copied and Base64-encoded only when debug logging is on.
		if(LOG.isDebugEnabled()) {
			final String nonceAsString = Base64.getEncoder().encodeToString(nonce.copyOfBytes());
			LOG.debug("Authenticating nonce {}", nonceAsString);
		}

		// The ifAbsent call with UsedNonce::new comes before ifPresent, whose callback hands
		// nonceTimeout and the current instant to validateRequest of the stored entry.
		this.nonceStore.ifAbsent(nonce, UsedNonce::new);
		this.nonceStore.ifPresent(nonce, given -> given.validateRequest(this.nonceTimeout, this.clock.instant()));
	}
}
