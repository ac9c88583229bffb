/*
 * Creates a CXF proxy for Echo at the given address. SecuredServiceClient attaches the user's
 * credentials to the proxy, plus a timestamp when the fifth argument is "--timestamp". echo is
 * then called once. main prints the answer, or the fault message when the service refuses the
 * call.
 */
package at.mimetor.security.examples.soap;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

import at.mimetor.security.servicesecurity.client.SecuredServiceClient;

/**
 * Calls {@link Echo} through SecuredServiceClient. Arguments: address user password text [--timestamp]
 */
public final class SoapClient {

    public static void main(final String[] args) {
        try {
            System.out.println(call(args[0], args[1], args[2], args[3], args.length > 4 && "--timestamp".equals(args[4])));
        } catch (SOAPFaultException ex) {
            System.out.println("Fault: " + ex.getMessage());
        }
    }

    static String call(final String address, final String user, final String password, final String text, final boolean timestamp) {
        final JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(Echo.class);
        factory.setAddress(address);
        final Echo echo = (Echo) factory.create();
        // apply is called on the configured client, with or without the timestamp, before echo, so
        // the first request already carries the credentials.
        final SecuredServiceClient client = SecuredServiceClient.createForService(echo).withCredentials(user, password);
        (timestamp ? client.withTimestamp() : client).apply();
        return echo.echo(text);
    }
}
