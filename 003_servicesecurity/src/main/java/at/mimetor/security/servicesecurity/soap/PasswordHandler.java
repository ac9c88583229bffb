/*
 * Supplies one fixed password to WSS4J through the standard callback interface when the username
 * token is built.
 */
package at.mimetor.security.servicesecurity.soap;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Hilfs-Klasse um das Passwort für WSS4J bereitzustellen.
 */
class PasswordHandler implements CallbackHandler {

    private final String password;

    public PasswordHandler(String password) {
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {

        if (callbacks == null || callbacks.length == 0) {
            throw new IOException("keine Callbacks erhalten");
        }

        // Only the first callback is examined, and any further callbacks in the array are left
        // untouched.
        if (!(callbacks[0] instanceof WSPasswordCallback)) {
            throw new UnsupportedCallbackException(callbacks[0]);
        }

        WSPasswordCallback passwordCallback = (WSPasswordCallback) callbacks[0];
        // The same password is set whatever user identifier the callback carries.
        passwordCallback.setPassword(this.password);
    }
}
