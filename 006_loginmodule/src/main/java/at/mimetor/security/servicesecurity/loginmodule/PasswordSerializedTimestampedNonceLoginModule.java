/*
 * Implements the login module for a single space-separated credential string passed in the
 * password callback. The string holds user, realm, Base64 password digest, UTC XML timestamp and
 * Base64 nonce, in that order. tokenFromCallbacks reads it, clears the callback and decodes it
 * with TokenizedPasswordConverter into an immutable timestamped nonce token. The base class then
 * compares the token's realm with the configured application. Validation runs through the
 * timestamp-checking authenticator factory, and commit and abort also fire
 * AuthenticationFinishedEvent.
 */
package at.mimetor.security.servicesecurity.loginmodule;

import at.mimetor.commons.lang.Arguments;
import at.mimetor.commons.stringdecoding.StringTo;
import at.mimetor.commons.stringdecoding.timestamp.StringToTimestamp;
import at.mimetor.security.servicesecurity.events.AuthenticationFinishedEvent;
import at.mimetor.security.servicesecurity.management.JmxManagementRegistry;
import at.mimetor.security.servicesecurity.tokenbased.SimpleRealmToken;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticatorFactory;
import at.mimetor.security.servicesecurity.tokenbased.nonce.Nonce;
import at.mimetor.security.servicesecurity.tokenbased.nonce.StringToNonce;
import at.mimetor.security.servicesecurity.tokenbased.timestampednonce.PasswordDigest;
import at.mimetor.security.servicesecurity.tokenbased.timestampednonce.SimpleImmutableToken;
import at.mimetor.security.servicesecurity.tokenbased.timestampednonce.StringToPasswordDigest;
import at.mimetor.security.servicesecurity.tokenbased.timestampednonce.TimestampCheckingTokenAuthenticatorFactory;
import at.mimetor.security.servicesecurity.tokenbased.timestampednonce.TimestampedNonceToken;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * Ansatz mit serialisiertem Passwort, Zeitstempel, Nonce und
 * Realm:
 * <pre>
 * [Benutzer] [Realm] [Passwort] [Zeitstempel] [Nonce]
 * </pre>
 */
public class PasswordSerializedTimestampedNonceLoginModule extends AbstractRealmBasedTokenLoginModule<TimestampedNonceToken> {

    /**
     * Shared by all instances and built with the platform JMX management registry.
     */
    private static final TokenAuthenticatorFactory<TimestampedNonceToken> AUTHENTICATOR_FACTORY
            = new TimestampCheckingTokenAuthenticatorFactory(JmxManagementRegistry.platform());

    public static final String OPTION_TA2_COMPATIBLE = "ta2Compatible";

    /**
     * Built once: single-space delimiter, Base64 password digest, UTC XML date-time and Base64
     * nonce decoders.
     */
    private static final StringTo<TimestampedNonceToken> TOKEN_DECODER
            = new TokenizedPasswordConverter(" ",
                    StringToPasswordDigest.BASE64,
                    StringToTimestamp.ofXmlDateTimeUtc(),
                    StringToNonce.BASE64);

    public PasswordSerializedTimestampedNonceLoginModule() {
        super(AUTHENTICATOR_FACTORY);
    }

    @Override
    protected TimestampedNonceToken tokenFromCallbacks(
            final CallbackHandler callbackHandler, final String application) throws IOException, UnsupportedCallbackException {

        // The name callback is requested but its value is not read; user name and realm both come
        // from the encoded password string.
        final Callback[] callbacks = {
                new NameCallback("username"),
                new PasswordCallback("password", false)
        };
        callbackHandler.handle(callbacks);

        final PasswordCallback pwCallback = (PasswordCallback) callbacks[1];
        // Copied into a String before the callback's char array is cleared.
        final String encoded = new String(pwCallback.getPassword());
        pwCallback.clearPassword();
        return TOKEN_DECODER.decode(encoded);
    }

    @Override
    protected Map<String, Object> extractCredentialInfos(final TimestampedNonceToken token) {
        // The nonce is passed as a byte copy and the creation time in its original string form.
        final Map<String, Object> result = new HashMap<>(3, 1.0f);
        result.put("nonce", token.nonce().copyOfBytes());
        result.put("created", token.createdAsString());
        result.put("passwordDigest", token.passwordDigest());
        return Collections.unmodifiableMap(result);
    }

    @Override
    public boolean commit() throws LoginException {
        final boolean returnValue = super.commit();
        AuthenticationFinishedEvent.fire();
        return returnValue;
    }

    /**
     * Returns true directly without calling the base abort, which also returns true.
     */
    @Override
    public boolean abort() throws LoginException {
        AuthenticationFinishedEvent.fire();
        return true;
    }

    /**
     * Splits the credential string into exactly five fields in a fixed order and decodes each
     * field with its supplied decoder.
     */
    private static final class TokenizedPasswordConverter implements StringTo<TimestampedNonceToken> {

        private static final int NUMBER_OF_TOKENS = 5;

        private final String delimiter;
        private final StringToPasswordDigest passwordDigestDecoder;
        private final StringToTimestamp createdDecoder;
        private final StringToNonce nonceDecoder;

        TokenizedPasswordConverter(
                final String delimiter,
                final StringToPasswordDigest digestedPasswordDecoder,
                final StringToTimestamp createdDecoder,
                final StringToNonce nonceDecoder) {

            this.delimiter = delimiter;
            this.passwordDigestDecoder = digestedPasswordDecoder;
            this.createdDecoder = createdDecoder;
            this.nonceDecoder = nonceDecoder;
        }

        @Override
        public TimestampedNonceToken decode(final String encoded) {

            // Rejects a null or empty string before splitting.
            Arguments.require(encoded, Arguments.Predicates::notEmpty, "encoded empty");
            // The delimiter is a regular expression for String.split: trailing empty fields are
            // dropped, but two adjacent delimiters yield an empty field. For example, "alice
            // billing D T N" gives five fields, while "alice  billing D T N" gives six and is
            // rejected.
            final String[] tokens = encoded.split(this.delimiter);

            if (tokens.length != NUMBER_OF_TOKENS) {
                throw new IllegalArgumentException("expected " + NUMBER_OF_TOKENS + " tokens but got " + tokens.length);
            }

            // Field order: 0 user, 1 realm, 2 password digest, 3 creation time, 4 nonce; i
            // advances once per read.
            int i = 0;
            final String username = tokens[i++];
            final String realm = tokens[i++];
            final PasswordDigest digestedPassword = this.passwordDigestDecoder.decode(tokens[i++]);
            // The raw timestamp text is kept next to the parsed Instant; both go into the token.
            final String createdAsString = tokens[i++];
            final Instant created = this.createdDecoder.decode(createdAsString);
            final Nonce nonce = this.nonceDecoder.decode(tokens[i++]);

            return new SimpleImmutableToken(
                    new SimpleRealmToken(realm, username),
                    nonce,
                    created,
                    createdAsString,
                    digestedPassword);
        }
    }
}
