/*
 * Tests DigestAuthenticationMechanism against a stub identity manager that plays the security
 * domain. The stub records the user name and password it receives, fetches the handler registered
 * with CallbackHandlerPolicyContextHandler, and reads the eight digest values from a MapCallback.
 * The test checks the outcome for a missing, a correct, a wrong and a malformed header, and that
 * no handler is left registered after verification.
 */
package at.mimetor.security.servicesecurity.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.undertow.security.api.AuthenticationMechanism.AuthenticationMechanismOutcome;
import io.undertow.security.idm.Account;
import io.undertow.security.idm.Credential;
import io.undertow.security.idm.IdentityManager;
import io.undertow.security.idm.PasswordCredential;
import io.undertow.security.impl.SecurityContextImpl;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.Methods;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.jboss.security.auth.callback.CallbackHandlerPolicyContextHandler;
import org.jboss.security.auth.callback.MapCallback;
import org.junit.Test;

public class DigestAuthenticationMechanismTest {

    /**
     * Key under which CallbackHandlerPolicyContextHandler hands out the handler that the mechanism
     * registered.
     */
    private static final String KEY = "org.jboss.security.auth.spi.CallbackHandler";
    /**
     * Holds all digest parameters; each case appends the response, which the stub compares with
     * "secret".
     */
    private static final String DIGEST = "Digest username=\"u\", realm=\"r\", nonce=\"n\", uri=\"/app/x\", qop=auth, nc=00000001, "
            + "cnonce=\"c\", algorithm=MD5, response=";

    /**
     * The security domain gets user and response as credentials and the other parameters in the MapCallback of the
     * handler registered for the request, which is removed again once verified.
     */
    @Test
    public void digestParametersAreHandedToTheSecurityDomainForTheRequestOnly() throws Exception {
        // Filled by the stub during verify, then compared as a whole.
        final Map<String, Object> seen = new HashMap<>();
        final IdentityManager securityDomain = new IdentityManager() {
            @Override
            public Account verify(final String id, final Credential credential) {
                seen.put("id", id);
                seen.put("password", new String(((PasswordCredential) credential).getPassword()));
                final MapCallback callback = new MapCallback();
                // Gets the handler the mechanism registered for this request and lets it fill the
                // callback.
                try {
                    ((CallbackHandler) new CallbackHandlerPolicyContextHandler().getContext(KEY, null)).handle(new Callback[] { callback });
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
                for (final String name : new String[] { "realm", "method", "cnonce", "nonce", "nc", "digest-uri", "qop", "algorithm" }) {
                    seen.put(name, callback.getInfo(name));
                }
                // Accepts only the response "secret"; null tells the mechanism that authentication
                // failed.
                return "secret".equals(seen.get("password")) ? account(id) : null;
            }

            // The mechanism calls only verify(id, credential), so the other overloads throw.
            @Override
            public Account verify(final Account account) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Account verify(final Credential credential) {
                throw new UnsupportedOperationException();
            }
        };
        final DigestAuthenticationMechanism mechanism = new DigestAuthenticationMechanism("r", "/app", "DIGEST");

        // Without an Authorization header verify is never reached.
        assertEquals(AuthenticationMechanismOutcome.NOT_ATTEMPTED, authenticate(mechanism, securityDomain, null));
        assertEquals(AuthenticationMechanismOutcome.AUTHENTICATED, authenticate(mechanism, securityDomain, DIGEST + "secret"));
        assertNull(new CallbackHandlerPolicyContextHandler().getContext(KEY, null));
        // TreeMap sorts the keys so the string is stable; method=POST comes from the exchange, and
        // digest-uri from the uri parameter.
        assertEquals("{algorithm=MD5, cnonce=c, digest-uri=/app/x, id=u, method=POST, nc=00000001, nonce=n, password=secret, qop=auth, realm=r}",
                new TreeMap<>(seen).toString());

        assertEquals(AuthenticationMechanismOutcome.NOT_AUTHENTICATED, authenticate(mechanism, securityDomain, DIGEST + "wrong"));
        // A header that ends inside an open quoted value.
        assertEquals(AuthenticationMechanismOutcome.NOT_AUTHENTICATED, authenticate(mechanism, securityDomain, "Digest \""));
        // The handler is also cleared after the failed attempts.
        assertNull(new CallbackHandlerPolicyContextHandler().getContext(KEY, null));
    }

    @SuppressWarnings("deprecation")
    private static AuthenticationMechanismOutcome authenticate(final DigestAuthenticationMechanism mechanism,
            final IdentityManager securityDomain, final String authorization) {
        // The exchange has no connection; authenticate reads from it only its headers and its
        // method.
        final HttpServerExchange exchange = new HttpServerExchange(null);
        exchange.setRequestMethod(Methods.POST);
        if (authorization != null) {
            exchange.getRequestHeaders().put(Headers.AUTHORIZATION, authorization);
        }
        return mechanism.authenticate(exchange, new SecurityContextImpl(exchange, securityDomain));
    }

    /**
     * Account with the given principal name and no roles.
     */
    private static Account account(final String name) {
        return new Account() {
            @Override
            public Principal getPrincipal() {
                return () -> name;
            }

            @Override
            public Set<String> getRoles() {
                return Collections.emptySet();
            }
        };
    }
}
