/*
 * Read access to a token's password digest and nonce, and to its created timestamp both as an
 * Instant and as the text that is hashed.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

import at.mimetor.security.servicesecurity.tokenbased.RealmTokenHolder;
import at.mimetor.security.servicesecurity.tokenbased.nonce.Nonce;

import java.time.Instant;

public interface TimestampedNonceToken extends RealmTokenHolder {

	PasswordDigest passwordDigest();

	Nonce nonce();

	Instant created();

	String createdAsString();
}
