package at.mimetor.security.examples.ws;

import at.mimetor.security.webservice.WSSecurityOutInterceptor;
import at.mimetor.security.webservice.jaxws.WSSecurityOutHandler;

import java.util.Collections;

import javax.xml.ws.WebServiceException;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

/**
 * Calls the echo service with the configuration ws/client.properties and prints the answer or the fault.
 * Arguments: address user password text [handler]; with "handler" through a WSSecurityOutHandler, otherwise
 * through a WSSecurityOutInterceptor.
 */
public final class EchoClient {

	public static void main(String[] args) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setAddress(args[0]);
		if (args.length > 4 && "handler".equals(args[4])) {
			factory.setHandlers(Collections.singletonList(
					new WSSecurityOutHandler(args[1], args[2], "ws/client.properties", true)));
		} else {
			factory.getOutInterceptors().add(
					WSSecurityOutInterceptor.WSSecurityOutInterceptorFile("ws/client.properties", args[1], args[2]));
		}
		try {
			System.out.println(factory.create(Echo.class).echo(args[3]));
		} catch (WebServiceException e) {
			System.out.println("Fault: " + e.getMessage());
		}
	}
}
