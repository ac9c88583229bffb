/*
 * Tests the timestamped-nonce authenticators from TimestampCheckingTokenAuthenticatorFactory. A
 * token is accepted once, and a replay or a wrong password is refused. The created timestamp must
 * lie inside a window around now, and once the nonce lifetime has passed the same token is
 * accepted a second time but not a third. Tokens are built by TokenDigest with a clock shifted by
 * the wanted offset.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.security.servicesecurity.tokenbased.SimpleRealmToken;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticator;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;
import at.mimetor.security.servicesecurity.tokenbased.nonce.RandomNonceGenerator;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class TimestampCheckingTokenAuthenticatorFactoryTest {

    /**
     * Message for a created timestamp outside the accepted window.
     */
    private static final String OUTSIDE = "Created-Timestamp liegt ausserhalb der Gueltigkeit";

    @Test
    public void acceptsATokenOnceWithinItsTimestampValidity() throws Exception {
        // Empty configuration, so every default applies.
        final TokenAuthenticator<TimestampedNonceToken> authenticator =
                new TimestampCheckingTokenAuthenticatorFactory((type, name, object) -> { })
                        .authenticator("realm", KeyValueConfiguration.backedBy(Collections.emptyMap()));
        final TimestampedNonceToken token = tokenCreated(Duration.ZERO);

        authenticator.authenticateToken(token, "secret");
        // The same token with the same nonce.
        assertRefused("Replay erhalten", authenticator, token, "secret");
        // A fresh nonce but another password.
        assertRefused("Ungueltiges Passwort", authenticator, tokenCreated(Duration.ZERO), "other");
        // by default created may lie 5 minutes back and 1 minute ahead
        authenticator.authenticateToken(tokenCreated(Duration.ofMinutes(-4)), "secret");
        // -6 minutes lies before and +2 minutes after the default window.
        assertRefused(OUTSIDE, authenticator, tokenCreated(Duration.ofMinutes(-6)), "secret");
        assertRefused(OUTSIDE, authenticator, tokenCreated(Duration.ofMinutes(2)), "secret");
    }

    @Test
    public void aNonceUsedAgainAfterItsLifetimeIsAcceptedOnceMoreNotTwice() throws Exception {
        // Array so the anonymous clock reads the offset that the test changes later.
        final Duration[] later = {Duration.ZERO};
        final Clock clock = new Clock() {
            @Override
            public ZoneId getZone() {
                return ZoneOffset.UTC;
            }

            @Override
            public Clock withZone(final ZoneId zone) {
                return this;
            }

            @Override
            public Instant instant() {
                // Real time plus the offset, so the authenticator's notion of now jumps forward.
                return Instant.now().plus(later[0]);
            }
        };
        // Clock injected; nonces are remembered for one minute.
        final TokenAuthenticator<TimestampedNonceToken> authenticator =
                new TimestampCheckingTokenAuthenticatorFactory((type, name, object) -> { }, clock)
                        .authenticator("realm", KeyValueConfiguration.backedBy(Map.of("nonceLifetime", "PT1M")));
        final TimestampedNonceToken token = tokenCreated(Duration.ZERO);

        authenticator.authenticateToken(token, "secret");
        // Two minutes on, the nonce lifetime has passed, while the token, now 2 minutes old, still
        // lies inside the default 5 minutes back.
        later[0] = Duration.ofMinutes(2);
        authenticator.authenticateToken(token, "secret");
        // The second acceptance recorded the nonce again.
        assertRefused("Replay erhalten", authenticator, token, "secret");
    }

    /**
     * Each call uses a new random nonce, and the offset clock moves the created timestamp.
     */
    private static TimestampedNonceToken tokenCreated(final Duration fromNow) {
        return new TokenDigest(new RandomNonceGenerator(new SecureRandom(), 16), Clock.offset(Clock.systemUTC(), fromNow))
                .digest(new SimpleRealmToken("realm", "consumer1"), "secret");
    }

    private static void assertRefused(final String message, final TokenAuthenticator<TimestampedNonceToken> authenticator,
            final TimestampedNonceToken token, final String password) {
        assertEquals(message, assertThrows(TokenNotAuthenticException.class,
                () -> authenticator.authenticateToken(token, password)).getMessage());
    }
}
