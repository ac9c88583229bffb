/*
 * Checked exception that signals a failed token authentication; authenticators, chained
 * authenticators and the nonce store's mutator path declare it.
 */
package at.mimetor.security.servicesecurity.tokenbased;

/**
 * Exception im Falle einer fehlgeschlagenen Token-Authentifizierung.
 */
public class TokenNotAuthenticException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenNotAuthenticException(final String message) {
        super(message);
    }

    public TokenNotAuthenticException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
