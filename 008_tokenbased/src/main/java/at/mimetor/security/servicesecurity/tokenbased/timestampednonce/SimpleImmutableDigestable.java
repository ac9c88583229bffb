/*
 * Computes the password digest of a timestamped nonce token as SHA-1 over the nonce bytes, the
 * UTF-8 timestamp text and the UTF-8 password, concatenated in that order. digest returns a new
 * SimpleImmutableToken with the same realm token, nonce and timestamps plus the computed digest.
 * TokenDigest and the password check in TimestampCheckingTokenAuthenticatorFactory both go through
 * this class, so equal inputs hash to equal bytes on both sides.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

import at.mimetor.security.servicesecurity.tokenbased.RealmToken;
import at.mimetor.security.servicesecurity.tokenbased.nonce.Nonce;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Objects;

final class SimpleImmutableDigestable implements Digestable {

	private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

	private final Nonce nonce;
	private final Instant created;
	/**
	 * The text form is hashed, not the Instant, so verification depends on the exact string the
	 * client sent.
	 */
	private final String createdAsString;
	private final String originalPassword;
	private final RealmToken realmToken;

	SimpleImmutableDigestable(Nonce nonce, Instant created, String createdAsString, String originalPassword, RealmToken realmToken) {
		this.nonce = Objects.requireNonNull(nonce, "nonce");
		this.created = Objects.requireNonNull(created, "created");
		this.createdAsString = Objects.requireNonNull(createdAsString, "createdAsString");
		this.originalPassword = Objects.requireNonNull(originalPassword, "originalPassword");
		this.realmToken = Objects.requireNonNull(realmToken, "realmToken");
	}

	@Override
	public TimestampedNonceToken digest() {
		try {
			MessageDigest shaDigest = MessageDigest.getInstance("SHA1");

			final byte[] nonceBytes = nonce.copyOfBytes();
			final byte[] timestampBytes = this.createdAsString.getBytes(CHARSET_UTF8);
			final byte[] passwordBytes = this.originalPassword.getBytes(CHARSET_UTF8);

			// With a 16-byte nonce, a 24-byte timestamp and an 8-byte password, the buffer is 48
			// bytes and the password starts at offset 40.
			final var buffer = new byte[nonceBytes.length + timestampBytes.length + passwordBytes.length];

			System.arraycopy(nonceBytes, 0, buffer, 0, nonceBytes.length);
			System.arraycopy(timestampBytes, 0, buffer, nonceBytes.length, timestampBytes.length);
			System.arraycopy(passwordBytes, 0, buffer, nonceBytes.length + timestampBytes.length, passwordBytes.length);

			shaDigest.update(buffer);

			return new SimpleImmutableToken(
					this.realmToken,
					nonce,
					created,
					this.createdAsString,
					new PasswordDigest(shaDigest.digest())
			);
		} catch (NoSuchAlgorithmException ex) {
			throw new UnsupportedOperationException(ex);
		}
	}
}
