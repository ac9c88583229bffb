/*
 * Authenticates HTTP requests with the Digest scheme and answers requests without credentials with
 * a Digest challenge. authenticate parses the Authorization header and collects the digest
 * parameters plus the request method in a map. It then registers a callback handler that copies
 * that map into every MapCallback, asks the identity manager to verify the user name with the
 * client's response as password, and removes the handler again. sendChallenge adds a
 * WWW-Authenticate header with a newly generated nonce and asks for status 401. The only state
 * shared between calls is the static nonce generator.
 */
package at.mimetor.security.servicesecurity.rest;

import at.mimetor.security.servicesecurity.tokenbased.nonce.NonceGenerator;
import at.mimetor.security.servicesecurity.tokenbased.nonce.RandomNonceGenerator;

import io.undertow.security.api.AuthenticationMechanism;
import io.undertow.security.api.SecurityContext;
import io.undertow.security.idm.Account;
import io.undertow.security.idm.PasswordCredential;
import io.undertow.security.impl.DigestAuthorizationToken;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jboss.security.auth.callback.CallbackHandlerPolicyContextHandler;
import org.jboss.security.auth.callback.MapCallback;

/**
 * HTTP DIGEST (RFC 2617): challenges with a fresh nonce and lets the deployment's security domain verify the answer.
 * The login module (HTTPDigestLoginModule) gets the user as name, the client's response as password and the other
 * digest parameters in a MapCallback, handed over for the request through CallbackHandlerPolicyContextHandler.
 */
public class DigestAuthenticationMechanism implements AuthenticationMechanism {

    /**
     * Matched case-sensitively and including the trailing space, so a header such as "Basic ..."
     * or "digest ..." is left to other mechanisms; its length is cut off before parsing.
     */
    private static final String DIGEST_PREFIX = "Digest ";

    /**
     * Shared by all instances and backed by a SecureRandom; each challenge draws a new nonce from
     * it.
     */
    private static final NonceGenerator NONCE_GENERATOR = new RandomNonceGenerator(new SecureRandom(), 16);

    private final String realm;
    private final String domain;
    /**
     * Name reported to the security context with both success and failure.
     */
    private final String mechanismName;

    public DigestAuthenticationMechanism(final String realm, final String domain, final String mechanismName) {
        this.realm = realm;
        this.domain = domain;
        this.mechanismName = mechanismName;
    }

    @Override
    @SuppressWarnings("deprecation")
    public AuthenticationMechanismOutcome authenticate(final HttpServerExchange exchange, final SecurityContext securityContext) {
        final String authorization = exchange.getRequestHeaders().getFirst(Headers.AUTHORIZATION);
        // With no header or another scheme, NOT_ATTEMPTED lets other mechanisms handle the request
        // without recording a failure.
        if (authorization == null || !authorization.startsWith(DIGEST_PREFIX)) {
            return AuthenticationMechanismOutcome.NOT_ATTEMPTED;
        }
        final Map<DigestAuthorizationToken, String> header;
        try {
            header = DigestAuthorizationToken.parseHeader(authorization.substring(DIGEST_PREFIX.length()));
        } catch (IllegalArgumentException ex) {
            securityContext.authenticationFailed("Invalid DIGEST header", mechanismName);
            return AuthenticationMechanismOutcome.NOT_AUTHENTICATED;
        }
        // The keys are the names the login module reads from the MapCallback; a parameter absent
        // from the header is stored as a null value.
        final Map<String, Object> digestValues = new HashMap<>();
        digestValues.put("realm", header.get(DigestAuthorizationToken.REALM));
        // Taken from the request itself rather than from the header, so the digest is checked
        // against the method actually used.
        digestValues.put("method", exchange.getRequestMethod().toString());
        digestValues.put("cnonce", header.get(DigestAuthorizationToken.CNONCE));
        digestValues.put("nonce", header.get(DigestAuthorizationToken.NONCE));
        digestValues.put("nc", header.get(DigestAuthorizationToken.NONCE_COUNT));
        digestValues.put("digest-uri", header.get(DigestAuthorizationToken.DIGEST_URI));
        digestValues.put("qop", header.get(DigestAuthorizationToken.MESSAGE_QOP));
        digestValues.put("algorithm", header.get(DigestAuthorizationToken.ALGORITHM));

        final String username = header.get(DigestAuthorizationToken.USERNAME);
        final Account account;
        // Must be registered before verify, which reaches the login module; any callback other
        // than MapCallback is refused with UnsupportedCallbackException.
        CallbackHandlerPolicyContextHandler.setCallbackHandler(callbacks -> {
            for (final Callback callback : callbacks) {
                if (!(callback instanceof MapCallback)) {
                    throw new UnsupportedCallbackException(callback);
                }
                digestValues.forEach(((MapCallback) callback)::setInfo);
            }
        });
        try {
            // A missing response becomes an empty password rather than null; verify returns null
            // when the security domain rejects the digest.
            account = securityContext.getIdentityManager().verify(username,
                    new PasswordCredential(Objects.toString(header.get(DigestAuthorizationToken.RESPONSE), "").toCharArray()));
        } finally {
            // Runs even when verify throws, so the handler does not stay registered for a later
            // request; the test checks that it is gone after both success and failure.
            CallbackHandlerPolicyContextHandler.setCallbackHandler(null);
        }

        if (account == null) {
            securityContext.authenticationFailed("DIGEST authentication failed for " + username, mechanismName);
            return AuthenticationMechanismOutcome.NOT_AUTHENTICATED;
        }
        // false: the account is not required to be cached.
        securityContext.authenticationComplete(account, mechanismName, false);
        return AuthenticationMechanismOutcome.AUTHENTICATED;
    }

    @Override
    public ChallengeResult sendChallenge(final HttpServerExchange exchange, final SecurityContext securityContext) {
        // A new random nonce per challenge, Base64-encoded so it fits inside the quoted header
        // value.
        final String nonce = Base64.getEncoder().encodeToString(NONCE_GENERATOR.generateNonce().copyOfBytes());
        // realm and domain are inserted verbatim between quotes; the challenge offers only qop
        // auth and algorithm MD5.
        exchange.getResponseHeaders().add(Headers.WWW_AUTHENTICATE, DIGEST_PREFIX + "realm=\"" + realm + "\", domain=\"" + domain
                + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5");
        // true marks that a challenge was sent; 401 is the status the exchange should end with.
        return new ChallengeResult(true, StatusCodes.UNAUTHORIZED);
    }
}
