/*
 * Checks each nonce count against the last accepted one with a ValidationPolicy, then stores it;
 * UsedNonceCount passes the three static policies below as method references.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617.noncecount;

import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;

final class ValidatingNonceCount implements UsedNonceCount {

	private static final long serialVersionUID = 1L;
	private final ValidationPolicy policy;
	/**
	 * Starts at 0, so under mustBeIncrementedByOne the first accepted count is 1.
	 */
	private long count = 0;

	ValidatingNonceCount(ValidationPolicy policy) {
		this.policy = policy;
	}

	@Override
	public void mark(long count) throws TokenNotAuthenticException {
		// validate runs before the assignment, so a rejected count leaves the stored count
		// unchanged.
		policy.validate(this.count, count);
		this.count = count;
	}

	interface ValidationPolicy {
		void validate(long currentCount, long count) throws TokenNotAuthenticException;
	}

	static void anyGreaterThanZero(long currentCount, long count) throws TokenNotAuthenticException {
		if(count < 1L) {
			throw new TokenNotAuthenticException("Nonce-Count ist nicht >= 1");
		}
	}

	static void mustBeIncremented(long currentCount, long count) throws TokenNotAuthenticException {
		if(count <= currentCount) {
			throw new TokenNotAuthenticException("Nonce-Count " + count + " ist nicht gr\u00f6\u00dfer als " + currentCount);
		}
	}

	static void mustBeIncrementedByOne(long currentCount, long count) throws TokenNotAuthenticException {
		if((count - currentCount) != 1) {
			throw new TokenNotAuthenticException("Gelieferter Nonce-Count muss exakt der aktuelle + 1 sein");
		}
	}
}
