/*
 * Abstracts how an LDAP directory context is opened. A static factory returns the JNDI-backed
 * implementation, and an unchecked exception is thrown when connecting fails.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider;

import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.AccessCredentials;

import javax.naming.directory.DirContext;

public interface ConnectionFactory {

    public DirContext createConnection();

    /**
     * The two timeouts are handed unchanged to the implementation, which uses them as the JNDI
     * connect and read timeouts.
     */
    public static ConnectionFactory of(String serverUrl, int connectTimeout, int readTimeout, AccessCredentials accessCredentials) {
        return new JavaNamingConnectionFactory(serverUrl, connectTimeout, readTimeout,accessCredentials);
    }

    public final static class ConnectionException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        ConnectionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
