/*
 * Implements the login module for SOAP username token digests. A name callback yields the user,
 * and a map callback yields the nonce bytes, the creation timestamp and the Base64 password
 * digest. These are assembled into an immutable timestamped nonce token. The realm is set to the
 * configured application itself, so no client-supplied realm reaches the base class comparison.
 * Validation then runs through the timestamp-checking authenticator factory.
 */
package at.mimetor.security.servicesecurity.loginmodule;

import at.mimetor.commons.stringdecoding.timestamp.StringToTimestamp;
import at.mimetor.security.servicesecurity.management.JmxManagementRegistry;
import at.mimetor.security.servicesecurity.tokenbased.SimpleRealmToken;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticatorFactory;
import at.mimetor.security.servicesecurity.tokenbased.nonce.Nonce;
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
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jboss.security.auth.callback.MapCallback;

public class SoapUsernameTokenDigestLoginModule extends AbstractRealmBasedTokenLoginModule<TimestampedNonceToken> {

    /**
     * Parses the created value as a UTC XML date-time.
     */
    private static final StringToTimestamp XML_DATETIME_DECODER = StringToTimestamp.ofXmlDateTimeUtc();

    private static final TokenAuthenticatorFactory<TimestampedNonceToken> AUTHENTICATOR_FACTORY
            = new TimestampCheckingTokenAuthenticatorFactory(JmxManagementRegistry.platform());

    public SoapUsernameTokenDigestLoginModule() {
        super(AUTHENTICATOR_FACTORY);
    }

    @Override
    protected TimestampedNonceToken tokenFromCallbacks(
            final CallbackHandler callbackHandler, final String application) throws IOException, UnsupportedCallbackException {

        // Index 0 is the name, index 1 the digest values map.
        final Callback[] callbacks = {
                new NameCallback("username"),
                new MapCallback()
        };
        callbackHandler.handle(callbacks);
        final String username = ((NameCallback) callbacks[0]).getName();

        final MapCallback digestValuesCallback = (MapCallback) callbacks[1];

        // The created text is kept both raw and parsed. The nonce must be a byte array and the
        // digest a Base64 string; other value types throw ClassCastException, which login reports
        // as LoginException.
        final String createdAsString = (String) digestValuesCallback.getInfo("created");
        return new SimpleImmutableToken(
                new SimpleRealmToken(application, username),
                Nonce.of((byte[]) digestValuesCallback.getInfo("nonce")),
                XML_DATETIME_DECODER.decode(createdAsString),
                createdAsString,
                StringToPasswordDigest.BASE64.decode((String) digestValuesCallback.getInfo("passwordDigest")));
    }

    @Override
    protected Map<String, Object> extractCredentialInfos(TimestampedNonceToken token) {
        // Capacity 3 with load factor 1.0 fits the three entries; the nonce is a byte copy and the
        // map is returned read-only.
        final Map<String, Object> result = new HashMap<>(3, 1.0f);
        result.put("nonce", token.nonce().copyOfBytes());
        result.put("created", token.createdAsString());
        result.put("passwordDigest", token.passwordDigest());
        return Collections.unmodifiableMap(result);
    }
}
