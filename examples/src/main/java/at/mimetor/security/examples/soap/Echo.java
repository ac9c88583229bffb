package at.mimetor.security.examples.soap;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import at.mimetor.security.servicesecurity.ServicePrincipal;

/**
 * The example service: answers with the caller's principal name, roles and application id and the text it was sent.
 */
@WebService(targetNamespace = "urn:examples:soap")
public interface Echo {

    String echo(String text);

    @WebService(serviceName = "EchoService", targetNamespace = "urn:examples:soap", endpointInterface = "at.mimetor.security.examples.soap.Echo")
    class Service implements Echo {

        @Resource
        private WebServiceContext context;

        @Override
        public String echo(final String text) {
            final ServicePrincipal caller = (ServicePrincipal) context.getUserPrincipal();
            return caller.getName() + " " + caller.getRoles() + " " + caller.getApplicationId() + ": " + text;
        }
    }
}
