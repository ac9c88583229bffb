/*
 * Accepts an RFC 2617 request only when its response equals the digest computed from the stored
 * password, and refuses it with a TokenNotAuthenticException otherwise.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617;

import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticator;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;

import java.nio.charset.Charset;
import java.util.Objects;

/**
 * Checks the response of the request against the digest computed from the original password.
 */
final class PasswordDigestAuthenticator implements TokenAuthenticator<RFC2617Request> {

    private final Charset charset;

    PasswordDigestAuthenticator(Charset charset) {
        this.charset = Objects.requireNonNull(charset, "charset");
    }

    @Override
    public void authenticateToken(RFC2617Request request, String originalPassword) throws TokenNotAuthenticException {
        final String expected;
        try {
            // Any RuntimeException while computing, for instance for an unsupported qop, becomes a
            // refusal instead of escaping.
            expected = new PasswordDigest(request, originalPassword, charset).asString();

        } catch (RuntimeException ex) {
            throw new TokenNotAuthenticException("Digest nicht berechenbar", ex);
        }
        // A null response never equals the computed string, so it is refused too.
        if (!expected.equals(request.response())) {
            throw new TokenNotAuthenticException("Digest ungueltig");
        }
    }

}
