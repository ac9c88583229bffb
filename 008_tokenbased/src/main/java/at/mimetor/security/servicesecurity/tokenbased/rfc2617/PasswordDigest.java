/*
 * Computes the RFC 2617 request digest from the request fields and a password, entirely in the
 * constructor, and exposes the lowercase hex result. The algorithm name decides the hash function
 * and whether session mode applies. hashedA1 and calculateData build the two halves joined by a
 * colon, and calculateData pulls in hashedA2 for the method and URI part. Every hash goes through
 * hexDigest, which reuses the single MessageDigest instance.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617;

import at.mimetor.commons.lang.Arguments;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Diese Klasse bildet einen Hashwert aus username, passwort und weiteren Daten.
 * 
 * MD5( MD5(username:realm:password):nonce:nc:cnonce:qop:MD5(method:digestURI))
 * 
 * A1       = unq(username-value) ":" unq(realm-value) ":" passwd
 * H(data)  = MD5(data)
 * KD(secret, data) = H(concat(secret, ":", data))
 *
 * MD5(KD(A1, unq(nonce-value)
 *                    ":" nc-value
 *                    ":" unq(cnonce-value)
 *                    ":" unq(qop-value)
 *                    ":" H(A2)
 *                    ))
 */
class PasswordDigest {

    private static final String ALGO_SESS_SUFFIX = "-sess";

    private static final Set<String> SUPPORTED_ALGORITHMS;

    static {
        SUPPORTED_ALGORITHMS = new HashSet<>(4);
        SUPPORTED_ALGORITHMS.add("MD5");
        SUPPORTED_ALGORITHMS.add("SHA");
        SUPPORTED_ALGORITHMS.add("SHA-256");
        SUPPORTED_ALGORITHMS.add("SHA-512");
    }

    private final RFC2617Request request;
    private final String password;
    private final Charset charset;
    private final String digestAlgorithm;

    private final boolean session;

    private final MessageDigest digest;
    private final String digestedString;

    PasswordDigest(RFC2617Request request, String password, Charset charset) {
        this.request = request;
        this.password = password;
        this.charset = charset;

        String algorithm = this.request.algorithm();
        // For example, "md5-sess" sets session and yields "MD5", while "sha-256" yields "SHA-256"
        // without session; the suffix test is case-sensitive, so "MD5-SESS" keeps its suffix, and
        // a null algorithm throws NullPointerException.
        session = algorithm.endsWith(ALGO_SESS_SUFFIX);
        digestAlgorithm = session ? algorithm.substring(0, algorithm.length() - ALGO_SESS_SUFFIX.length()).toUpperCase()
                : algorithm.toUpperCase();

        Arguments.require(digestAlgorithm, SUPPORTED_ALGORITHMS::contains, "Algorithm " + digestAlgorithm + " not supported");

        try {
            this.digest = MessageDigest.getInstance(digestAlgorithm);

        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("digestAlgorithm: " + digestAlgorithm, ex);
        }

        // This must run last, because hashedA1 and calculateData read request, password, charset
        // and digest, which are all assigned above.
        this.digestedString = hexDigest(hashedA1() + ':' + calculateData());
    }

    public String asString() {
        return digestedString;
    }

    private String hexDigest(String input) {
        // The reset is needed because nested calls, as in session-mode hashedA1, share this one
        // digest; the inner call finishes before the outer one resets it.
        this.digest.reset();
        this.digest.update(input.getBytes(charset));
        return hex(this.digest.digest());
    }

    private String hex(byte[] bytes) {

        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking to 0..255 stops negative bytes from sign-extending; forDigit gives lowercase
            // digits, two per byte, so 0x0A becomes "0a" and -1 becomes "ff".
            int unsignedByte = b & 0xff;
            sb.append(Character.forDigit(unsignedByte >>> 4, 16));
            sb.append(Character.forDigit(unsignedByte & 0xF, 16));
        }
        return sb.toString();
    }

    private String hashedA1() {
        // Session mode hashes A1 = H(username:realm:password):nonce:cnonce (RFC 2617, 3.2.2.2).
        final String a1 = request.realmToken().username() + ':' + request.realmToken().realm() + ':' + password;
        return session ? hexDigest(hexDigest(a1) + ':' + request.nonce() + ':' + request.cnonce()) : hexDigest(a1);
    }

    private String hashedA2() {
        String precomputedA2Hash = request.precomputedA2Hash();
        // A caller-supplied A2 hash is used verbatim, so the qop check below is skipped in that
        // case.
        if (precomputedA2Hash != null) {
            return precomputedA2Hash;
        } else {
            QualityOfProtection qop = request.qop();
            // Only a missing qop or auth can compute A2 here; auth-int fails with
            // IllegalArgumentException.
            if (qop != null && !qop.equals(QualityOfProtection.AUTH)) {
                throw new IllegalArgumentException("Quality of protection: " + qop.toString());

            } else {
                return hexDigest(request.method() + ':' + request.digestURI());
            }
        }
    }

    private String calculateData() {

        final String hA2 = hashedA2();

        final QualityOfProtection qop = request.qop();

        // Without qop the data is just nonce:H(A2), leaving out nc, cnonce and qop.
        if (qop == null) {
            return request.nonce() + ':' + hA2;

        } else {
            if (qop.equals(QualityOfProtection.AUTH)) {
                return request.nonce() + ':' + request.nonceCount() + ':' + request.cnonce() + ':' + qop + ':'
                        + hA2;

            } else {
                throw new IllegalArgumentException("Quality of protection: " + qop.toString());
            }
        }
    }

}
