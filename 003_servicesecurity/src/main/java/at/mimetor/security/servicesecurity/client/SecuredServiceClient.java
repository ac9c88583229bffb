/*
 * Configures a CXF client proxy to send username-token credentials on outgoing SOAP calls,
 * optionally with a timestamp. createForService starts without credentials. withCredentials and
 * withTimestamp each return a new instance rather than changing this one. apply requires
 * credentials to have been set, then looks up the CXF client and adds a
 * SecuredServiceOutInterceptor to its endpoint's out chain.
 */
package at.mimetor.security.servicesecurity.client;

import at.mimetor.security.servicesecurity.soap.SecuredServiceOutInterceptor;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;

/**
 * Hilfs-Klasse um eine Interceptor für Service-Authentifizierung an einen Client anzuhängen.
 */
public final class SecuredServiceClient {

    private final String username;
    private final String password;
    private final Object service;
    private boolean withTimestamp;

    private SecuredServiceClient(Object service, String username, String password, boolean withTimestamp) {

        if (service == null) {
            throw new IllegalArgumentException("service darf nicht null sein");
        }

        this.service = service;
        this.username = username;
        this.password = password;
        this.withTimestamp = withTimestamp;
    }

    /**
     * Both credentials start out null, so apply fails until withCredentials has been called on the
     * chain.
     */
    public static SecuredServiceClient createForService(Object service) {
        return new SecuredServiceClient(service, null, null, false);
    }

    public SecuredServiceClient withCredentials(String username, String password) {
        if (username == null || password == null) {
            throw new IllegalArgumentException("username oder password ist null");
        }

        return new SecuredServiceClient(service, username, password, withTimestamp);
    }

    public SecuredServiceClient withTimestamp() {
        return new SecuredServiceClient(service, username, password, true);
    }


    /**
     * Each call adds another interceptor to the same endpoint, so calling it twice attaches two
     * interceptors.
     */
    public void apply() {
        if (username == null || password == null) {
            throw new IllegalStateException("username oder password ist null");
        }

        Client cxfClient = ClientProxy.getClient(service);
        cxfClient.getEndpoint().getOutInterceptors().add(new SecuredServiceOutInterceptor(username, password, withTimestamp));
    }

}
