/*
 * Creates a timestamped nonce token for sending. Each digest call takes the clock's instant, one
 * nonce from generateNonce and the password, and hashes them through SimpleImmutableDigestable.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

import at.mimetor.security.servicesecurity.tokenbased.RealmToken;
import at.mimetor.security.servicesecurity.tokenbased.nonce.NonceGenerator;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

public final class TokenDigest {
	/**
	 * Millisecond precision with a literal Z; this matches because the instant is converted to
	 * ZoneOffset.UTC before formatting.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	private final NonceGenerator nonceGenerator;
	private final Clock clock;

	public TokenDigest(NonceGenerator nonceGenerator) {
		this(nonceGenerator, Clock.systemUTC());
	}

	public TokenDigest(NonceGenerator nonceGenerator, Clock clock) {
		this.nonceGenerator = Objects.requireNonNull(nonceGenerator, "nonceGenerator");
		this.clock = Objects.requireNonNull(clock, "clock");
	}

	public TimestampedNonceToken digest(RealmToken realmToken, String password) {
		final Instant created = this.clock.instant();

		Digestable digestable = new SimpleImmutableDigestable(
				this.nonceGenerator.generateNonce(),
				created,
				DATE_TIME_FORMATTER.format(created.atZone(ZoneOffset.UTC)),
				password,
				realmToken
		);

		return digestable.digest();
	}
}
