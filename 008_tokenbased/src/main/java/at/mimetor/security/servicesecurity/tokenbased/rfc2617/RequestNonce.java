/*
 * Holds the nonce value and the numeric nonce count parsed from one request, with value equality
 * over both fields.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617;

import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;

import java.io.Serializable;

final class RequestNonce implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int RADIX_HEX = 16;

    public final String nonce;
    public final long nonceCount;

    RequestNonce(RFC2617Request request) throws TokenNotAuthenticException {
        this(request.nonce(), request.nonceCount());
    }

    RequestNonce(String nonce, String nonceCount) throws TokenNotAuthenticException {
        this.nonce = nonEmptyString(nonce, "nonce");
        try {
            // nc is hexadecimal, so "00000001" parses to 1 and "0000000a" to 10; the nonce is
            // checked before the count, so an empty nonce is reported first.
            this.nonceCount = Long.parseLong(nonEmptyString(nonceCount, "nonce count"), RADIX_HEX);

        } catch (NumberFormatException ex) {
            // Parse failures surface as IllegalArgumentException, unlike empty input, which throws
            // TokenNotAuthenticException.
            throw new IllegalArgumentException("Could not parse as number " + nonceCount, ex);
        }
    }

    private static String nonEmptyString(String value, String name) throws TokenNotAuthenticException {
        if (value == null || value.isEmpty()) {
            throw new TokenNotAuthenticException("Empty " + name);
        } else {
            return value;
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + nonce.hashCode();
        // The 64-bit count is folded into an int by XOR-ing its high and low halves.
        hash = 97 * hash + (int) (nonceCount ^ (nonceCount >>> 32));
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
        final RequestNonce other = (RequestNonce) obj;
        return nonce.equals(other.nonce) && nonceCount == other.nonceCount;
    }

}
