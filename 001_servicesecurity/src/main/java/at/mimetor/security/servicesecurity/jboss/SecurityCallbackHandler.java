/*
 * Carries the created time, nonce and password digest of a UsernameToken to the login modules of
 * the security domain. It fills every MapCallback it is handed with these three values under the
 * keys defined here. It fails when no MapCallback is among the callbacks.
 */
package at.mimetor.security.servicesecurity.jboss;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jboss.security.auth.callback.MapCallback;

/**
 * CallbackHandler to provide resources to the default jboss login modules.
 */
class SecurityCallbackHandler implements CallbackHandler {

    /**
     * These keys are what login modules look up in the MapCallback to read the token values.
     */
    static final String CREATED = "created";
    static final String NONCE = "nonce";
    static final String PASSWORD_DIGEST = "passwordDigest";

    private final String createdTime;
    private final byte[] nonce;
    private final String passwordDigest;

    SecurityCallbackHandler(final String createdTime, final byte[] nonce, final String passwordDigest) {
        this.createdTime = createdTime;
        // create a safe copy to prevent external modification
        this.nonce = Arrays.copyOf(nonce, nonce.length);
        this.passwordDigest = passwordDigest;
    }

    @Override
    public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        boolean callbackFound = false;

        if (callbacks != null) {
            // Callbacks of any other type are skipped. Each MapCallback gets all three values, so
            // a login module can read any of them.
            for (final Callback c : callbacks) {
                if (c instanceof MapCallback) {
                    final MapCallback mc = (MapCallback) c;
                    mc.setInfo(NONCE, nonce);
                    mc.setInfo(CREATED, createdTime);
                    mc.setInfo(PASSWORD_DIGEST, passwordDigest);

                    callbackFound = true;
                }
            }
        }

        // A null array, an empty array, or one holding no MapCallback all end here. For example,
        // [NameCallback] throws, while [NameCallback, MapCallback] succeeds.
        if (!callbackFound) {
            throw new UnsupportedCallbackException(null, "No suitable callback found");
        }
    }
}
