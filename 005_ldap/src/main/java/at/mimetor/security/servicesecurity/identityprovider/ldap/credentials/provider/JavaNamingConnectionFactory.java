/*
 * Opens a JNDI LDAP connection over SSL and authenticates with SASL EXTERNAL, so the client
 * certificate from the access credentials' key managers identifies the caller. JNDI loads the
 * configured socket factory by class name and calls its static getDefault. For that reason the SSL
 * socket factory is handed over through ThreadLocalSocketFactory while the InitialDirContext
 * constructor runs.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider;

import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.AccessCredentials;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class JavaNamingConnectionFactory implements ConnectionFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionFactory.class);

    private final String serverUrl;

    private final String connectTimeout;

    private final String readTimeout;

    private final AccessCredentials accessCredentials;

    JavaNamingConnectionFactory(String serverUrl, int connectTimeout, int readTimeout, AccessCredentials accessCredentials) {
        this.serverUrl = serverUrl;
        // Stored as strings because the JNDI LDAP timeout properties take string values in
        // milliseconds.
        this.connectTimeout = String.valueOf(connectTimeout);
        this.readTimeout = String.valueOf(readTimeout);
        this.accessCredentials = accessCredentials;
    }

    @Override
    public DirContext createConnection() {
        LOG.info("Creating LDAP connection to server {}", serverUrl);
        final Hashtable<String, Object> env = new Hashtable<>(8);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, serverUrl);
        env.put("com.sun.jndi.ldap.connect.timeout", connectTimeout);
        env.put("com.sun.jndi.ldap.read.timeout", readTimeout);
        env.put(Context.SECURITY_AUTHENTICATION, "EXTERNAL");
        env.put(Context.SECURITY_PROTOCOL, "ssl");
        env.put("java.naming.ldap.factory.socket", ThreadLocalSocketFactory.class.getName());

        try {
            // The factory must be set on this thread before the context is built, since the
            // connection is opened inside that constructor. The finally block then clears it,
            // whether connecting succeeded or failed, so no factory lingers on the thread.
            ThreadLocalSocketFactory.set(sslContext().getSocketFactory());
            return new InitialDirContext(env);
        } catch (final NamingException ex) {
            throw new ConnectionException("Connecting to LDAP server " + serverUrl + " failed", ex);
        } finally {
            ThreadLocalSocketFactory.remove();
        }
    }

    private SSLContext sslContext() {
        try {
            final SSLContext sslCtx = SSLContext.getInstance("SSL");
            // A null SecureRandom lets the SSL context use its default source of randomness.
            sslCtx.init(
                    accessCredentials.getKeyManagerFactory().getKeyManagers(),
                    accessCredentials.getTrustManagerFactory().getTrustManagers(),
                    null);
            return sslCtx;
        } catch (final NoSuchAlgorithmException | KeyManagementException ex) {
            throw new ConnectionException("SSLContext cannot be initialized", ex);
        }
    }
}
