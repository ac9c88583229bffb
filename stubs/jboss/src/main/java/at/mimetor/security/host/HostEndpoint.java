/*
 * Stand-in for the org.jboss.wsf.spi.deployment.Endpoint that JBossWS keeps for a deployed web service endpoint:
 * it answers only getSecurityDomainContext (the endpoint's security domain); every other member throws.
 */
package at.mimetor.security.host;

import java.lang.reflect.Proxy;

import org.jboss.wsf.spi.deployment.Endpoint;
import org.jboss.wsf.spi.security.SecurityDomainContext;

public final class HostEndpoint {

    private HostEndpoint() {
    }

    public static Endpoint carrying(final SecurityDomainContext securityDomainContext) {
        return (Endpoint) Proxy.newProxyInstance(Endpoint.class.getClassLoader(), new Class<?>[] { Endpoint.class },
                (proxy, method, args) -> {
                    if ("getSecurityDomainContext".equals(method.getName())) {
                        return securityDomainContext;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
