package at.mimetor.security.servicesecurity.tokenbased;

import java.util.Objects;

/**
 * Tokenbasierender öffentlicher Authenticator.
 * <p>
 * Ein Token authentifiziert sich selbst, das hier ist nur ein Hilfsobjekt, welches einen Token akzeptiert.
 *
 * @param <T>
 *            Token-Type
 */
public interface TokenAuthenticator<T> {

    /**
     * Authentifizierung des Tokens, basierend auf dem Original-Password.
     *
     * @param token
     *            zu authentifizierender Token.
     * @param originalPassword
     *            Password welches zum aufbau des Tokens verwendet wurde.
     * @throws TokenNotAuthenticException
     *             im Fehlerfall.
     */
    void authenticateToken(T token, String originalPassword) throws TokenNotAuthenticException;

    /**
     * Liefert einen TokenAuthenticator, welche eine Aktion zuerst am this und hernach am {@code other} ausfuehrt.
     * <p>
     * In dieser Version werden die Aktionen rein sequenziell ausgefuehrt; der {@code other} wird nur dann ausgefuehrt,
     * wenn das this nicht mit einer Exception abgebrochen wurde.
     *
     * @return TokenAuthenticator
     */
    default TokenAuthenticator<T> andThen(final TokenAuthenticator<T> other) {
        // Rejects a null authenticator when composing, not at the first authentication.
        Objects.requireNonNull(other, "other");
        // The first failure propagates unchanged. Later authenticators see the same token and
        // password only after every earlier one has passed.
        return (t, originalPassword) -> {
            this.authenticateToken(t, originalPassword);
            other.authenticateToken(t, originalPassword);
        };
    }

}
