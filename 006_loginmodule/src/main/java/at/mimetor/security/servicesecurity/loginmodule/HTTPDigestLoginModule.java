/*
 * Provides the HTTP Digest variant of the realm token login module. Credentials arrive through
 * three callbacks: the user name, the client's digest response as password, and a map of the
 * remaining digest parameters. These are packed into an immutable request object, which the RFC
 * 2617 authenticator factory checks against each stored password. The realm comes from the digest
 * map, so the base class compares the client-supplied realm with the configured application.
 * commit and abort also fire AuthenticationFinishedEvent after delegating to the base class.
 */
package at.mimetor.security.servicesecurity.loginmodule;

import at.mimetor.security.servicesecurity.events.AuthenticationFinishedEvent;
import at.mimetor.security.servicesecurity.management.JmxManagementRegistry;
import at.mimetor.security.servicesecurity.tokenbased.RealmToken;
import at.mimetor.security.servicesecurity.tokenbased.SimpleRealmToken;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticatorFactory;
import at.mimetor.security.servicesecurity.tokenbased.rfc2617.QualityOfProtection;
import at.mimetor.security.servicesecurity.tokenbased.rfc2617.RFC2617Request;
import at.mimetor.security.servicesecurity.tokenbased.rfc2617.RFC2617TokenAuthenticatorFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.jboss.security.auth.callback.MapCallback;

public class HTTPDigestLoginModule extends AbstractRealmBasedTokenLoginModule<RFC2617Request> {

    /**
     * One factory for the class, built with the platform JMX management registry and shared by all
     * instances.
     */
    private static final TokenAuthenticatorFactory<RFC2617Request> AUTHENTICATOR_FACTORY
        = new RFC2617TokenAuthenticatorFactory(JmxManagementRegistry.platform());

    public HTTPDigestLoginModule() {
        super(AUTHENTICATOR_FACTORY);
    }

    @Override
    protected RFC2617Request tokenFromCallbacks(
        final CallbackHandler callbackHandler, final String application) throws IOException, UnsupportedCallbackException
    {
        // The array order fixes the indices read below: 0 name, 1 response, 2 digest values map.
        final Callback[] callbacks = {
            new NameCallback("username"),
            new PasswordCallback("password", false),
            new MapCallback()
        };
        callbackHandler.handle(callbacks);
        final String username = ((NameCallback) callbacks[0]).getName();

        final PasswordCallback pwCallback = (PasswordCallback) callbacks[1];
        // The response is copied into a String before the callback's char array is cleared; a null
        // password would throw NullPointerException here.
        final String response = new String(pwCallback.getPassword());
        pwCallback.clearPassword();

        final MapCallback digestValuesCallback = (MapCallback) callbacks[2];
        return new MapCallbackRFC2617Request(username, response, digestValuesCallback);
    }

    @Override
    protected Map<String, Object> extractCredentialInfos(final RFC2617Request token) {
        // Capacity 3 with load factor 1.0 holds the three entries without rehashing; the map is
        // handed out read-only.
        final Map<String, Object> result = new HashMap<>(3, 1.0f);
        result.put("nonce", token.nonce());
        result.put("nc", token.nonceCount());
        result.put("cnonce", token.cnonce());
        return Collections.unmodifiableMap(result);
    }

    /**
     * Snapshot of the digest parameters, read once from the MapCallback; absent keys become null
     * fields, except for algorithm, which gets a default.
     */
    private static class MapCallbackRFC2617Request implements RFC2617Request {

        private final RealmToken realmToken;
        private final String response;
        private final String method;
        private final String cnonce;
        private final String nonce;
        private final String nonceCount;
        private final String digestURI;
        private final String precomputedA2Hash;
        private final QualityOfProtection qop;
        private final String algorithm;

        MapCallbackRFC2617Request(final String username, final String response, final MapCallback cb) {
            this.realmToken = new SimpleRealmToken((String) cb.getInfo("realm"), username);
            this.response = response;
            this.method = (String) cb.getInfo("method");
            this.cnonce = (String) cb.getInfo("cnonce");
            this.nonce = (String) cb.getInfo("nonce");
            this.nonceCount = (String) cb.getInfo("nc");
            this.digestURI = (String) cb.getInfo("digest-uri");
            this.precomputedA2Hash = (String) cb.getInfo("a2hash");
            final String qopValue = (String) cb.getInfo("qop");
            // qop is parsed only when present, otherwise it stays null.
            this.qop = qopValue != null ? QualityOfProtection.fromString(qopValue) : null;
            final Object algorithmValue = cb.getInfo("algorithm");
            // Without an algorithm entry "MD5" is assumed, the RFC 2617 default.
            this.algorithm = algorithmValue != null ? (String) algorithmValue : "MD5";
        }

        public String method() {
            return this.method;
        }

        public String algorithm() {
            return this.algorithm;
        }

        @Override
        public RealmToken realmToken() {
            return this.realmToken;
        }

        public String response() {
            return this.response;
        }

        @Override
        public String cnonce() {
            return this.cnonce;
        }

        @Override
        public String nonce() {
            return this.nonce;
        }

        @Override
        public String nonceCount() {
            return this.nonceCount;
        }

        public String digestURI() {
            return this.digestURI;
        }

        public QualityOfProtection qop() {
            return this.qop;
        }

        public String precomputedA2Hash() {
            return this.precomputedA2Hash;
        }
    }

    /**
     * Fires the finished event whether or not the base commit added principals.
     */
    @Override
    public boolean commit() throws LoginException {
        final boolean returnValue = super.commit();
        AuthenticationFinishedEvent.fire();
        return returnValue;
    }

    /**
     * Delegates first so the base result is returned unchanged after the event fires.
     */
    @Override
    public boolean abort() throws LoginException {
        final boolean returnValue = super.abort();
        AuthenticationFinishedEvent.fire();
        return returnValue;
    }
}
