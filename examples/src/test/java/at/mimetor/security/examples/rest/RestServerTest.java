/*
 * Starts RestServer once on a free port for all tests and drives it with HttpURLConnection. It
 * uses three kinds of requests: the JDK's own Digest support, hand-built Digest Authorization
 * headers, and BASIC headers carrying a PrintToken line. The tests check that each refused attempt
 * gets a new nonce, that a nonce count and a token pass only once, and that a foreign realm is
 * refused. Helpers open connections, read the challenge's nonce and compute MD5 hex digests.
 */
package at.mimetor.security.examples.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.undertow.Undertow;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST example's server over HTTP: DIGEST under /digest, BASIC with serialized tokens under /token.
 */
public class RestServerTest {

    /**
     * The whole WWW-Authenticate header must match exactly, including domain, qop and algorithm;
     * group 1 captures the nonce up to its closing quote.
     */
    private static final Pattern CHALLENGE
            = Pattern.compile("Digest realm=\"digest-realm\", domain=\"/digest\", nonce=\"([^\"]+)\", qop=\"auth\", algorithm=MD5");

    private static Undertow server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the operating system choose; base is built from the port actually bound and
        // shared by every test.
        server = RestServer.start(0);
        base = "http://localhost:" + ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The JDK's client answers the challenge itself. */
    @Test
    public void consumerIsLetInWithDigest() throws IOException {
        final HttpURLConnection connection = digest("consumer1", "secret1");
        assertEquals(200, connection.getResponseCode());
        assertTrue(body(connection.getInputStream()).startsWith("consumer1 "));
    }

    @Test
    public void missingOrWrongCredentialsGetAFreshChallenge() throws IOException {
        final Set<String> nonces = new HashSet<>();
        // Three attempts, each without valid credentials: none at all, a wrong password, and an
        // unknown user; each must get 401.
        for (final HttpURLConnection connection : new HttpURLConnection[] {
                open("/digest/caller"), digest("consumer1", "wrong"), digest("unknown", "secret1") }) {
            assertEquals(401, connection.getResponseCode());
            nonces.add(nonce(connection));
        }
        // Three distinct entries in the set show that no two challenges handed out the same nonce.
        assertEquals(3, nonces.size());
    }

    /** Answers computed here after RFC 2617: each nonce count counts once, and the realm must be the application's. */
    @Test
    public void usedNonceCountAndForeignRealmAreRefused() throws Exception {
        // One nonce from a fresh challenge is then answered with increasing nc values.
        final String nonce = nonce(open("/digest/caller"));
        assertEquals(200, answer("digest-realm", nonce, "00000001"));
        // Repeating nonce and nc 00000001 is refused, while nc 00000002 with the same nonce is
        // accepted.
        assertEquals(401, answer("digest-realm", nonce, "00000001"));
        assertEquals(200, answer("digest-realm", nonce, "00000002"));
        // A new nc with a response computed for other-realm differs from an accepted request only
        // in the realm, and gets 401.
        assertEquals(401, answer("other-realm", nonce, "00000003"));
    }

    @Test
    public void tokenOfTokenDigestIsLetInWithBasicOnce() throws IOException {
        // The user name goes before the colon, and the whole space-separated token line goes after
        // it as the BASIC password.
        final String credentials = "consumer1:" + PrintToken.serialized("consumer1", "token-realm", "secret1");
        final String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        final HttpURLConnection connection = open("/token/caller");
        connection.setRequestProperty("Authorization", authorization);
        assertEquals(200, connection.getResponseCode());
        assertTrue(body(connection.getInputStream()).startsWith("consumer1 "));

        // Sending the identical header again reuses the token and its nonce, and the server
        // answers 401.
        final HttpURLConnection replay = open("/token/caller");
        replay.setRequestProperty("Authorization", authorization);
        assertEquals(401, replay.getResponseCode());
    }

    private static int answer(final String realm, final String nonce, final String nc) throws IOException, NoSuchAlgorithmException {
        final String cnonce = "0a4f113b";
        // HA1 = md5("consumer1:" + realm + ":secret1"), HA2 = md5("GET:/digest/caller"), response
        // = md5(HA1:nonce:nc:cnonce:auth:HA2); with cnonce fixed, only realm, nonce and nc vary
        // between calls.
        final String response = md5(md5("consumer1:" + realm + ":secret1") + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:"
                + md5("GET:/digest/caller"));
        final HttpURLConnection connection = open("/digest/caller");
        connection.setRequestProperty("Authorization", "Digest username=\"consumer1\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"/digest/caller\", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\", response=\"" + response + "\"");
        return connection.getResponseCode();
    }

    private static String md5(final String text) throws NoSuchAlgorithmException {
        final StringBuilder hex = new StringBuilder();
        for (final byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x writes each signed byte as two lower-case hex digits, for example -1 as "ff",
            // giving the 32-character form.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String nonce(final HttpURLConnection challenged) throws IOException {
        final Matcher matcher = CHALLENGE.matcher(challenged.getHeaderField("WWW-Authenticate"));
        // The header itself is the failure message, so a mismatch shows what the server sent.
        assertTrue(challenged.getHeaderField("WWW-Authenticate"), matcher.matches());
        return matcher.group(1);
    }

    /** A connection whose authenticator answers one challenge only, as a user typing the password once. */
    private static HttpURLConnection digest(final String user, final String password) throws IOException {
        final HttpURLConnection connection = open("/digest/caller");
        // Returning null on the second request lets the connection stop at the 401, so tests can
        // read its status and challenge.
        connection.setAuthenticator(new Authenticator() {
            private boolean asked;

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (asked) {
                    return null;
                }
                asked = true;
                return new PasswordAuthentication(user, password.toCharArray());
            }
        });
        return connection;
    }

    private static HttpURLConnection open(final String path) throws IOException {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    private static String body(final InputStream in) throws IOException {
        // try-with-resources on the parameter closes the stream once it has been read.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
