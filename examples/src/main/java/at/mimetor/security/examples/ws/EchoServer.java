package at.mimetor.security.examples.ws;

import at.mimetor.security.host.NamingBindings;
import at.mimetor.security.webservice.WSSecurityInInterceptor;
import at.mimetor.security.webservice.jaxws.WSSecurityInHandler;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Collections;

import javax.jws.WebService;

import org.apache.cxf.jaxws.EndpointImpl;

/**
 * Publishes the echo service on localhost twice: {@code /echo} with a WSSecurityInInterceptor configured from
 * ws/server.properties and ws/passwords.properties, {@code /echo-handler} with a WSSecurityInHandler in its handler
 * chain, configured from JNDI, which is bound from ws/naming.properties. Argument: [port] (default: a free one).
 */
public final class EchoServer {

	@WebService(endpointInterface = "at.mimetor.security.examples.ws.Echo", serviceName = "EchoService")
	public static class EchoService implements Echo {
		@Override
		public String echo(String text) {
			return "echo " + text;
		}
	}

	/** Passwords from JNDI; the configuration from JNDI at the default path. */
	public static class EchoSecurityHandler extends WSSecurityInHandler {
		@Override
		public String getPasswordPath() {
			return "at/mimetor/security/webservices/passwords";
		}
	}

	public static void main(String[] args) throws Exception {
		NamingBindings.bindAll(Paths.get("ws/naming.properties"));
		int port;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		} else {
			try (ServerSocket probe = new ServerSocket(0)) {
				port = probe.getLocalPort();
			}
		}
		String base = "http://localhost:" + port;
		EndpointImpl intercepted = new EndpointImpl(new EchoService());
		intercepted.getInInterceptors().add(
				WSSecurityInInterceptor.WSSecurityInInterceptorFile("ws/server.properties", "ws/passwords.properties"));
		intercepted.publish(base + "/echo");
		EndpointImpl handled = new EndpointImpl(new EchoService());
		handled.setHandlers(Collections.singletonList(new EchoSecurityHandler()));
		handled.publish(base + "/echo-handler");
		System.out.println("Echo service at " + base + "/echo and " + base + "/echo-handler");
		Thread.currentThread().join();
	}
}
