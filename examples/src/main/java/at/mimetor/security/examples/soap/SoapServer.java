package at.mimetor.security.examples.soap;

import java.net.ServerSocket;
import java.nio.file.Paths;

import javax.xml.ws.Endpoint;

import org.apache.cxf.jaxws.EndpointImpl;
import org.jboss.wsf.spi.security.SecurityDomainContext;

import at.mimetor.security.host.EndpointAssociationInterceptor;
import at.mimetor.security.host.HostEndpoint;
import at.mimetor.security.host.JaasSecurityDomainContext;
import at.mimetor.security.host.NamingBindings;
import at.mimetor.security.servicesecurity.jboss.SecuredServiceJaasInInterceptor;

/**
 * Publishes {@link Echo.Service} on localhost behind SecuredServiceJaasInInterceptor, as JBoss deploys it in the
 * security domain "soap-example" of soap/jaas.conf, with the consumers of soap/consumers.properties bound in JNDI.
 * Arguments: [port, default a free one] [endpoint property=value ...],
 * e.g. at.mimetor.servicesecurity.soap.acceptTimestamp=true
 */
public final class SoapServer {

    public static void main(final String[] args) throws Exception {
        System.setProperty("java.security.auth.login.config", System.getProperty("java.security.auth.login.config", "soap/jaas.conf"));
        NamingBindings.bindAll(Paths.get("soap/consumers.properties"));
        int port = args.length > 0 && !args[0].contains("=") ? Integer.parseInt(args[0]) : 0;
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
        }
        final EndpointImpl endpoint = publish(new Echo.Service(), "http://localhost:" + port + "/soap/echo",
                new JaasSecurityDomainContext("soap-example"));
        for (final String arg : args) {
            if (arg.contains("=")) {
                // endpoint properties, as the endpoint configuration of the host sets them
                endpoint.getServer().getEndpoint().getEndpointInfo().setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
        System.out.println("Service address: " + endpoint.getAddress());
        Thread.currentThread().join();
    }

    static EndpointImpl publish(final Object implementor, final String address, final SecurityDomainContext securityDomain) {
        final EndpointImpl endpoint = (EndpointImpl) Endpoint.create(implementor);
        endpoint.getInInterceptors().add(new EndpointAssociationInterceptor(HostEndpoint.carrying(securityDomain)));
        endpoint.getInInterceptors().add(new SecuredServiceJaasInInterceptor());
        endpoint.publish(address);
        return endpoint;
    }
}
