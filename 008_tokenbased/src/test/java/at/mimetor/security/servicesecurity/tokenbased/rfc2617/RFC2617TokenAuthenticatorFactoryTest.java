/*
 * Tests the authenticators that RFC2617TokenAuthenticatorFactory builds from a key-value
 * configuration: digest checking, nonce-count policies, nonce lifetime and the supported
 * algorithms. request() computes a correct response for a given algorithm, count and qop, so each
 * step in assertCounts exercises the nonce rules rather than the digest. assertRefused also checks
 * the message of the exception.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.security.servicesecurity.tokenbased.RealmToken;
import at.mimetor.security.servicesecurity.tokenbased.SimpleRealmToken;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticator;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RFC2617TokenAuthenticatorFactoryTest {

    /**
     * Fixed realm, password and nonces shared by every request; the user name Mufasa is set in
     * Request.
     */
    private static final String REALM = "testrealm@host.com";
    private static final String PASSWORD = "Circle Of Life";
    private static final String NONCE = "dcd98b7102dd2f0e8b11d0f600bfb0c093";
    private static final String CNONCE = "0a4f113b";
    private static final String URI = "/dir/index.html";

    @Test
    public void acceptsRfc2617ExampleAndCountsBeyondTheDefaultWindow() throws Exception {
        final TokenAuthenticator<RFC2617Request> authenticator = authenticator();
        // A fixed response, which the authenticator accepts together with PASSWORD.
        final Request example = new Request("MD5", "00000001", "auth", "6629fae49393a05397450978507c4ef1");

        // Same words with different case, so the digest differs; the refusal does not use up count
        // 1, which is accepted on the next line.
        assertRefused("Digest ungueltig", authenticator, example, "Circle of Life");
        authenticator.authenticateToken(example, PASSWORD);
        // Count 1 a second time.
        assertRefused("Nonce-Count bereits verwendet", authenticator, example, PASSWORD);
        // default policy: sliding window of 64; count 65 was refused before clearMarks was mended
        final StringBuilder counts = new StringBuilder();
        for (int count = 2; count <= 65; count++) {
            counts.append(" +").append(count);
        }
        // Counts 2 to 65 in ascending order are all accepted; 65 repeated is refused, and 33, only
        // 32 behind the highest count, is refused because it was already used.
        assertCounts(authenticator, counts.substring(1) + " -65 -33");
    }

    @Test
    public void eachNonceCountPolicyShowsItsRule() throws Exception {
        // Key choosing the nonce-count rule; in the slidingWindow case, 4 after 6 and 8 after 9
        // lie within 2 of the highest count and are refused only because they were used.
        final String policy = "nonceCount.validationPolicy";
        // Any count above 0 passes, repeats included.
        assertCounts(authenticator(policy, "anyGt0"), "+1 +1 +5 +3 -0");
        // Each count must exceed the last accepted one: 3 after 3 fails, 2 fails, and 4 passes.
        assertCounts(authenticator(policy, "incremented"), "+1 +3 -3 -2 +4");
        // Each count must be the last accepted one plus one: 4 after 2 fails, 3 passes, and 3
        // again fails.
        assertCounts(authenticator(policy, "incrementedByOne"), "+1 +2 -4 +3 -3");
        // window 5 keeps 2 counts behind the highest one: 7 lies before the window of 10
        assertCounts(authenticator(policy, "slidingWindow", "nonceCount.slidingWindowSize", "5"),
                "+1 +2 +3 +4 +5 +6 -6 -4 +10 +8 -7 +9 -8");
    }

    @Test
    public void nonceExpiresAfterItsLifetimeUnlessValidationIsOff() throws Exception {
        // Nonce lifetime as an ISO-8601 duration, here half a second.
        final TokenAuthenticator<RFC2617Request> authenticator = authenticator("nonceLifetime", "PT0.5S");
        assertCounts(authenticator, "+1 +2");
        // Longer than the lifetime, so count 3 of the same nonce is refused as expired.
        Thread.sleep(700);
        assertRefused("Nonce ist abgelaufen", authenticator, request("MD5", 3, "auth"), PASSWORD);

        // With validation off, repeated counts and even 0 are accepted.
        assertCounts(authenticator("nonceValidationEnabled", "false"), "+1 +1 +0");
        // A zero lifetime is rejected when the authenticator is built.
        assertThrows(IllegalArgumentException.class, () -> authenticator("nonceLifetime", "PT0S"));
    }

    @Test
    public void digestsMd5SessAndNoQopAndRefusesAuthInt() throws Exception {
        final TokenAuthenticator<RFC2617Request> authenticator = authenticator();
        // MD5-sess builds A1 from the hashed credentials plus nonce and cnonce; see request().
        authenticator.authenticateToken(request("MD5-sess", 1, "auth"), PASSWORD);
        // Count 2, since count 1 was used on the line before; qop is absent.
        authenticator.authenticateToken(request("MD5", 2, null), PASSWORD);
        // auth-int cannot be computed, and that is reported as a refusal.
        assertRefused("Digest nicht berechenbar", authenticator, request("MD5", 3, "auth-int"), PASSWORD);
    }

    /**
     * Arguments alternate key and value, so an odd number of them throws
     * ArrayIndexOutOfBoundsException; the factory gets a three-argument callback that does
     * nothing.
     */
    private static TokenAuthenticator<RFC2617Request> authenticator(final String... keysAndValues) {
        final Map<String, String> options = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RFC2617TokenAuthenticatorFactory((type, name, object) -> { })
                .authenticator(REALM, KeyValueConfiguration.backedBy(options));
    }

    /**
     * Steps like "+3" (count 3 accepted) and "-3" (refused), each request with a right response.
     */
    private static void assertCounts(final TokenAuthenticator<RFC2617Request> authenticator, final String steps)
            throws Exception {
        // "+3" is parsed as count 3; the sign only selects the expected outcome.
        for (final String step : steps.split(" ")) {
            final Request request = request("MD5", Long.parseLong(step.substring(1)), "auth");
            try {
                authenticator.authenticateToken(request, PASSWORD);
                if (step.startsWith("-")) {
                    fail(step + " accepted in " + steps);
                }
            } catch (TokenNotAuthenticException ex) {
                if (step.startsWith("+")) {
                    fail(step + " refused in " + steps + ": " + ex.getMessage());
                }
            }
        }
    }

    private static void assertRefused(final String message, final TokenAuthenticator<RFC2617Request> authenticator,
            final Request request, final String password) {
        assertEquals(message, assertThrows(TokenNotAuthenticException.class,
                () -> authenticator.authenticateToken(request, password)).getMessage());
    }

    /**
     * The response as RFC 2617 3.2.2.1-2 computes it: KD(H(A1), nonce:nc:cnonce:qop:H(A2)), without
     * qop KD(H(A1), nonce:H(A2)); for MD5-sess A1 = H(user:realm:password):nonce:cnonce.
     */
    private static Request request(final String algorithm, final long count, final String qop) throws Exception {
        // Eight lowercase hex digits: count 65 becomes 00000041.
        final String nc = String.format("%08x", count);
        String a1 = "Mufasa:" + REALM + ":" + PASSWORD;
        // For -sess the hashed credentials are extended with nonce and cnonce.
        if (algorithm.endsWith("-sess")) {
            a1 = md5(a1) + ":" + NONCE + ":" + CNONCE;
        }
        final String data = qop == null ? NONCE : NONCE + ":" + nc + ":" + CNONCE + ":" + qop;
        // A2 is GET plus the URI, matching method() and digestURI() of Request.
        return new Request(algorithm, nc, qop, md5(md5(a1) + ":" + data + ":" + md5("GET:" + URI)));
    }

    private static String md5(final String text) throws Exception {
        final byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the hash positive, and %032x restores leading zeros so the result always
        // has 32 hex digits.
        return String.format("%032x", new BigInteger(1, hash));
    }

    /**
     * Request in which everything except algorithm, count, qop and response comes from the
     * constants.
     */
    private static final class Request implements RFC2617Request {
        private final String algorithm;
        private final String nc;
        private final String qop;
        private final String response;

        Request(final String algorithm, final String nc, final String qop, final String response) {
            this.algorithm = algorithm;
            this.nc = nc;
            this.qop = qop;
            this.response = response;
        }

        @Override public RealmToken realmToken() { return new SimpleRealmToken(REALM, "Mufasa"); }
        @Override public String method() { return "GET"; }
        @Override public String algorithm() { return algorithm; }
        @Override public String response() { return response; }
        @Override public String cnonce() { return CNONCE; }
        @Override public String nonce() { return NONCE; }
        @Override public String nonceCount() { return nc; }
        @Override public String digestURI() { return URI; }
        @Override public QualityOfProtection qop() { return QualityOfProtection.fromString(qop); }
        @Override public String precomputedA2Hash() { return null; }
    }
}
