/*
 * Builds the authenticator for a realm's timestamped nonce tokens by chaining checks. The password
 * digest is recomputed and compared, and the created timestamp must lie in a configured interval
 * at the clock's instant. When the configuration enables nonce validation, the nonce also goes
 * through a NonceAuthenticator backed by the realm's nonce store. The clock comes from the
 * superclass, and the package-private constructor lets a caller supply it.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.security.servicesecurity.management.ManagementRegistry;
import at.mimetor.security.servicesecurity.timestamp.Interval;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticator;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;
import at.mimetor.security.servicesecurity.tokenbased.common.AbstractTimeAndNonceTokenAuthenticatorFactory;
import at.mimetor.security.servicesecurity.tokenbased.nonce.Nonce;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

public final class TimestampCheckingTokenAuthenticatorFactory extends AbstractTimeAndNonceTokenAuthenticatorFactory<TimestampedNonceToken, Nonce, Nonce, UsedNonce> {

	/**
	 * Both TTL options are read with Duration.parse as ISO-8601 durations such as "PT5M"; a value
	 * that cannot be parsed throws DateTimeParseException while the authenticator is built.
	 */
	public static final String OPTION_CREATED_TIMESTAMP_TTL = "createdTimestampTTL";
	public static final Duration DEFAULT_CREATED_TIMESTAMP_TTL = Duration.ofMinutes(5L);

	public static final String OPTION_CREATED_TIMESTAMP_FUTURE_TTL = "createdTimestampFutureTTL";
	public static final Duration DEFAULT_CREATED_TIMESTAMP_FUTURE_TTL = Duration.ofMinutes(1L);

	public TimestampCheckingTokenAuthenticatorFactory(ManagementRegistry managementRegistry) {
		super(managementRegistry);
	}

	TimestampCheckingTokenAuthenticatorFactory(ManagementRegistry managementRegistry, Clock clock) {
		super(managementRegistry, clock);
	}

	@Override
	public TokenAuthenticator<TimestampedNonceToken> authenticator(String realm, final KeyValueConfiguration configuration) {
		Objects.requireNonNull(configuration, "configuration");
		// The andThen chain puts the password check first, then the timestamp check, then the
		// optional nonce check.
		final TokenAuthenticator<TimestampedNonceToken> passwordDigestAuthenticator = TimestampCheckingTokenAuthenticatorFactory::authenticatePassword;
		final TokenAuthenticator<TimestampedNonceToken> passwordDigestAndTimestampAuthenticator = passwordDigestAuthenticator
				.andThen(createdAuthenticator(configuration));
		if (nonceValidationEnabled(configuration)) {
			return passwordDigestAndTimestampAuthenticator.andThen(new NonceAuthenticator(
					nonceStore(realm, configuration),
					nonceLifetime(configuration),
					this.clock
			));
		}
		return passwordDigestAndTimestampAuthenticator;
	}

	TokenAuthenticator<TimestampedNonceToken> createdAuthenticator(final KeyValueConfiguration configuration) {
		final Duration createdTTL = configuration
				.valueOf(OPTION_CREATED_TIMESTAMP_TTL)
				.map(Duration::parse)
				.orElse(DEFAULT_CREATED_TIMESTAMP_TTL);
		final Duration createdFutureTTL = configuration
				.valueOf(OPTION_CREATED_TIMESTAMP_FUTURE_TTL)
				.map(Duration::parse)
				.orElse(DEFAULT_CREATED_TIMESTAMP_FUTURE_TTL);
		// createdTTL and createdFutureTTL go to Interval.of in that order, defaulting to five
		// minutes and one minute.
		return createdAuthenticator(Interval.of(createdTTL, createdFutureTTL));
	}

	TokenAuthenticator<TimestampedNonceToken> createdAuthenticator(final Interval validInterval) {
		return (token, password) -> {
			final Instant created = token.created();

			if (created == null) {
				throw new TokenNotAuthenticException("Kein Created-Timestamp geliefert");
			}

			// The clock is read each time a token is checked, not when the authenticator is built.
			if (!validInterval.contains(created, this.clock.instant())) {
				throw new TokenNotAuthenticException("Created-Timestamp liegt ausserhalb der Gueltigkeit");
			}
		};
	}

	/**
	 * Rebuilds the digest from the token's nonce, timestamp text and realm token plus the given
	 * password, then compares the PasswordDigest values; a null nonce, created, createdAsString or
	 * realm token makes the SimpleImmutableDigestable constructor throw NullPointerException
	 * before the later checks run.
	 */
	static void authenticatePassword(final TimestampedNonceToken token, String originalPassword) throws TokenNotAuthenticException {
		Digestable digestable = new SimpleImmutableDigestable(
				token.nonce(),
				token.created(),
				token.createdAsString(),
				originalPassword,
				token.realmToken()
		);

		if (!digestable.digest().passwordDigest().equals(token.passwordDigest())) {
			throw new TokenNotAuthenticException("Ungueltiges Passwort");
		}
	}
}
