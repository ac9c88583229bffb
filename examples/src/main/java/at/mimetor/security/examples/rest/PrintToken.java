/*
 * Builds a one-shot credential line for a user, realm and password. TokenDigest digests the
 * password together with a new random nonce and a creation time. serialized then joins the
 * username, realm, Base64 digest, creation time and Base64 nonce with single spaces. The tests
 * call serialized to build tokens for logging in.
 */
package at.mimetor.security.examples.rest;

import at.mimetor.security.servicesecurity.tokenbased.SimpleRealmToken;
import at.mimetor.security.servicesecurity.tokenbased.nonce.RandomNonceGenerator;
import at.mimetor.security.servicesecurity.tokenbased.timestampednonce.TimestampedNonceToken;
import at.mimetor.security.servicesecurity.tokenbased.timestampednonce.TokenDigest;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Prints a fresh serialized token "user realm digest created nonce" for the arguments user, realm and password.
 */
public final class PrintToken {

    public static void main(final String[] args) {
        System.out.println(serialized(args[0], args[1], args[2]));
    }

    static String serialized(final String user, final String realm, final String password) {
        // Each call draws a new nonce from SecureRandom, so two calls with equal arguments give
        // different lines.
        final TimestampedNonceToken token = new TokenDigest(new RandomNonceGenerator(new SecureRandom(), 16))
                .digest(new SimpleRealmToken(realm, user), password);
        final Base64.Encoder base64 = Base64.getEncoder();
        return String.join(" ", token.realmToken().username(), token.realmToken().realm(),
                base64.encodeToString(token.passwordDigest().copyOfBytes()), token.createdAsString(),
                base64.encodeToString(token.nonce().copyOfBytes()));
    }
}
