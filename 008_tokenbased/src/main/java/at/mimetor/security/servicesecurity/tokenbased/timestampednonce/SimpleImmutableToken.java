/*
 * Immutable value holding the five parts of a timestamped nonce token; SimpleImmutableDigestable
 * returns it, and its public constructor lets callers build one from a received token.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

import at.mimetor.security.servicesecurity.tokenbased.RealmToken;
import at.mimetor.security.servicesecurity.tokenbased.nonce.Nonce;

import java.time.Instant;
import java.util.Objects;

public final class SimpleImmutableToken implements TimestampedNonceToken {

	private final RealmToken realmToken;
	private final Nonce nonce;
	private final Instant created;
	private final String createdAsString;
	private final PasswordDigest passwordDigest;

	/**
	 * Every argument is required non-null, so the accessors never return null and hashCode and
	 * equals dereference fields without checks.
	 */
	public SimpleImmutableToken(
			RealmToken realmToken,
			Nonce nonce,
			Instant created,
			String createdAsString,
			PasswordDigest passwordDigest) {
		this.realmToken = Objects.requireNonNull(realmToken, "realmToken");
		this.nonce = Objects.requireNonNull(nonce, "nonce");
		this.created = Objects.requireNonNull(created, "created");
		this.createdAsString = Objects.requireNonNull(createdAsString, "createdAsString");
		this.passwordDigest = Objects.requireNonNull(passwordDigest, "passwordDigest");
	}

	@Override
	public Instant created() {
		return created;
	}

	@Override
	public String createdAsString() {
		return createdAsString;
	}

	@Override
	public Nonce nonce() {
		return nonce;
	}

	@Override
	public PasswordDigest passwordDigest() {
		return passwordDigest;
	}

	@Override
	public RealmToken realmToken() {
		return this.realmToken;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 53 * hash + this.realmToken.hashCode();
		hash = 53 * hash + this.nonce.hashCode();
		hash = 53 * hash + this.created.hashCode();
		hash = 53 * hash + this.createdAsString.hashCode();
		hash = 53 * hash + this.passwordDigest.hashCode();
		return hash;
	}

	/**
	 * All five fields are compared, both the Instant and its text, so two tokens with the same
	 * instant but differently formatted timestamp text are unequal; hashCode mixes the same fields
	 * so it stays consistent with this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final SimpleImmutableToken other = (SimpleImmutableToken) obj;
		return this.realmToken.equals(other.realmToken)
				&& this.created.equals(other.created)
				&& this.createdAsString.equals(other.createdAsString)
				&& this.nonce.equals(other.nonce)
				&& this.passwordDigest.equals(other.passwordDigest);
	}
}
