/*
 * Stand-in for the JAAS callback handler that a JBoss/WildFly security domain hands its login modules:
 * NameCallback and PasswordCallback are answered from the caller's principal and credential, every other
 * callback goes to the handler registered for the request with CallbackHandlerPolicyContextHandler.
 */
package at.mimetor.security.host;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.jacc.PolicyContextException;

import org.jboss.security.auth.callback.CallbackHandlerPolicyContextHandler;

public final class ContainerCallbackHandler implements CallbackHandler {

    static final String CALLBACK_HANDLER_KEY = "org.jboss.security.auth.spi.CallbackHandler";

    private final Principal principal;
    private final Object credential;

    public ContainerCallbackHandler(final Principal principal, final Object credential) {
        this.principal = principal;
        this.credential = credential;
    }

    @Override
    public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (final Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(principal == null ? null : principal.getName());
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(credential == null ? null
                        : credential instanceof char[] ? (char[]) credential : credential.toString().toCharArray());
            } else {
                final CallbackHandler requestHandler = requestHandler();
                if (requestHandler == null) {
                    throw new UnsupportedCallbackException(callback, "No callback handler registered for the request");
                }
                requestHandler.handle(new Callback[] { callback });
            }
        }
    }

    private static CallbackHandler requestHandler() throws IOException {
        try {
            return (CallbackHandler) new CallbackHandlerPolicyContextHandler().getContext(CALLBACK_HANDLER_KEY, null);
        } catch (PolicyContextException ex) {
            throw new IOException(ex);
        }
    }
}
