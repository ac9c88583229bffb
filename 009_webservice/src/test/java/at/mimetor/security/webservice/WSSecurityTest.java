/*
 * Tests WS-Security for a JAX-WS echo service with real CXF endpoints and clients over HTTP on
 * localhost. Each test publishes endpoints with a server-side interceptor or handler, configured
 * from temporary properties files, from JNDI or from an annotation. It then calls echo("hello")
 * through a proxy with client-side interceptors or handlers and expects either "echo hello" or a
 * WebServiceException. setUp picks a free port, writes the password file and binds configuration
 * and password into an in-memory JNDI context shared by all tests; each test's endpoints are
 * stopped after it.
 */
package at.mimetor.security.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import at.mimetor.security.host.NamingBindings;
import at.mimetor.security.webservice.jaxws.WSSecurityInHandler;
import at.mimetor.security.webservice.jaxws.WSSecurityOutHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jws.WebService;
import javax.naming.InitialContext;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.phase.Phase;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Real CXF client and server over HTTP on localhost.
 */
public class WSSecurityTest {

	/**
	 * Client-side view used to build proxies; it has the same port name as the implementations.
	 */
	@WebService(name = "Echo")
	public interface Echo {
		String echo(String text);
	}

	/**
	 * Server implementation without any security configuration of its own.
	 */
	@WebService(name = "Echo", serviceName = "EchoService")
	public static class EchoImpl {
		public String echo(String text) {
			return "echo " + text;
		}
	}

	/**
	 * Carries a WSSecurityConfig whose passwordPath matches the JNDI path under which setUp binds
	 * consumer1's password.
	 */
	@WebService(name = "Echo", serviceName = "EchoService")
	@WSSecurityConfig(passwordPath = "at/mimetor/security/webservices/passwords")
	public static class AnnotatedEcho extends EchoImpl {
	}

	private static int port;
	private static String passwords;
	/**
	 * Incremented per publish, so each endpoint gets its own path on the shared port.
	 */
	private static int count;
	/**
	 * Endpoints of the current test, stopped in stop().
	 */
	private final List<EndpointImpl> endpoints = new ArrayList<>();
	private String address;

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the probe socket is closed again before the
		// endpoints use the port.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		passwords = file("consumer1=secret");
		// In-memory JNDI; shared makes every InitialContext see the same bindings, and / separates
		// name components.
		System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		System.setProperty("org.osjava.sj.delimiter", "/");
		InitialContext context = new InitialContext();
		// The JNDI-based tests rely on these bindings under configurations and passwords.
		NamingBindings.bind(context, "java:global/at/mimetor/security/webservices/configurations/TIME_TO_LIVE_SECONDS", "60");
		NamingBindings.bind(context, "java:global/at/mimetor/security/webservices/configurations/SIGNATURE_ENABLED", "true");
		NamingBindings.bind(context, "java:global/at/mimetor/security/webservices/passwords/consumer1", "secret");
	}

	@After
	public void stop() {
		endpoints.forEach(EndpointImpl::stop);
	}

	/**
	 * Writes the lines to a new temporary properties file, deleted when the JVM exits, and returns
	 * its path; with no lines the file is empty.
	 */
	private static String file(String... lines) throws IOException {
		Path path = Files.createTempFile("ws", ".properties");
		path.toFile().deleteOnExit();
		return Files.write(path, Arrays.asList(lines)).toString();
	}

	private void publish(Object implementor, Interceptor<SoapMessage> in, Handler<?> handler) {
		// address is overwritten, so call() always reaches the endpoint published last.
		address = "http://localhost:" + port + "/echo" + (++count);
		EndpointImpl endpoint = new EndpointImpl(implementor);
		if (in != null) {
			endpoint.getInInterceptors().add(in);
		}
		if (handler != null) {
			endpoint.setHandlers(Collections.singletonList(handler));
		}
		endpoint.publish(address);
		endpoints.add(endpoint);
	}

	@SafeVarargs
	private final String call(Handler<?> handler, Interceptor<SoapMessage>... out) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setAddress(address);
		factory.getOutInterceptors().addAll(Arrays.asList(out));
		if (handler != null) {
			factory.setHandlers(Collections.singletonList(handler));
		}
		return factory.create(Echo.class).echo("hello");
	}

	@SafeVarargs
	private final void refused(Handler<?> handler, Interceptor<SoapMessage>... out) {
		try {
			fail("accepted: " + call(handler, out));
		} catch (WebServiceException expected) {
			// refused
		}
	}

	private static Interceptor<SoapMessage> client(String configuration, String user, String password) {
		return WSSecurityOutInterceptor.WSSecurityOutInterceptorFile(configuration, user, password);
	}

	@Test
	public void usernameTokenWithTimestampFromFiles() throws Exception {
		String configuration = file("TIME_TO_LIVE_SECONDS=60");
		publish(new EchoImpl(), WSSecurityInInterceptor.WSSecurityInInterceptorFile(configuration, passwords), null);
		assertEquals("echo hello", call(null, client(configuration, "consumer1", "secret")));
		refused(null, client(configuration, "consumer1", "wrong"));
		refused(null, client(configuration, "nobody", "secret"));
		refused(null);
	}

	private interface Change {
		/**
		 * Allows checked exceptions, which afterToken rethrows unchecked.
		 */
		void apply(SOAPMessage message) throws Exception;
	}

	/** Changes the message after the client made its token, before the message is written. */
	private static Interceptor<SoapMessage> afterToken(Change change) {
		return new AbstractSoapInterceptor(Phase.POST_PROTOCOL_ENDING) {
			@Override
			public void handleMessage(SoapMessage message) {
				try {
					change.apply(message.getContent(SOAPMessage.class));
				} catch (Exception e) {
					// Rethrown unchecked so that a failing change aborts the call.
					throw new Fault(e);
				}
			}
		};
	}

	@Test
	public void signaturePasswordTokenOverTheBody() throws Exception {
		String configuration = file("SIGNATURE_ENABLED=true");
		publish(new EchoImpl(), WSSecurityInInterceptor.WSSecurityInInterceptorFile(configuration, passwords), null);
		assertEquals("echo hello", call(null, client(configuration, "consumer1", "secret")));
		refused(null, client(configuration, "consumer1", "wrong"));
		refused(null, client(configuration, "consumer1", "secret"),
				afterToken(message -> message.getSOAPBody().getElementsByTagName("arg0").item(0).setTextContent("forged")));
		// the plain password is no longer accepted
		refused(null, client(file(), "consumer1", "secret"));
	}

	@Test
	public void handlersWithSignatureFromJndi() {
		publish(new EchoImpl(), null, new WSSecurityInHandler() {
			@Override
			public String getPasswordPath() {
				return "at/mimetor/security/webservices/passwords";
			}
		});
		assertEquals("echo hello", call(new WSSecurityOutHandler("consumer1", "secret")));
		refused(new WSSecurityOutHandler("consumer1", "wrong"));
	}

	@Test
	public void signatureParts() throws Exception {
		// The client's parts, written as {}Body with blanks around the entries, match the server's
		// Body;{Null}arg0, so empty braces and surrounding blanks make no difference.
		publish(new EchoImpl(), WSSecurityInInterceptor.WSSecurityInInterceptorFile(file("SIGNATURE_ENABLED=true", "SIGNATURE_PARTS=Body;{Null}arg0"), passwords), null);
		assertEquals("echo hello", call(null, client(file("SIGNATURE_ENABLED=true", "SIGNATURE_PARTS={}Body; {Null}arg0 "), "consumer1", "secret")));
		// other parts give another token
		refused(null, client(file("SIGNATURE_ENABLED=true", "SIGNATURE_PARTS={Null}arg0"), "consumer1", "secret"));
		// a part that is missing from the message, and one with two namespaces
		refused(null, client(file("SIGNATURE_ENABLED=true", "SIGNATURE_PARTS=Body;Missing"), "consumer1", "secret"));
		refused(null, client(file("SIGNATURE_ENABLED=true", "SIGNATURE_PARTS={a}{b}Body"), "consumer1", "secret"));
	}

	@Test
	public void timestampRequiredAndTimeToLive() throws Exception {
		// The default configuration requires a timestamp, which this client leaves out.
		publish(new EchoImpl(), WSSecurityInInterceptor.WSSecurityInInterceptorFile(file(), passwords), null);
		refused(null, client(file("TIMESTAMP_ENABLED=false"), "consumer1", "secret"));
		// a timestamp older than TIME_TO_LIVE_SECONDS
		publish(new EchoImpl(), WSSecurityInInterceptor.WSSecurityInInterceptorFile(file("TIME_TO_LIVE_SECONDS=1"), passwords), null);
		// Sleeping 2.5 s after the token was made exceeds the 1 s time to live.
		refused(null, client(file(), "consumer1", "secret"), afterToken(message -> Thread.sleep(2500)));
		// With timestamps and the BSP compliance check both off, a client without a timestamp
		// passes.
		String withoutTimestamps = file("TIMESTAMP_ENABLED=false", "BSP_COMPLIANCE_CHECK_ENABLED=false");
		publish(new EchoImpl(), WSSecurityInInterceptor.WSSecurityInInterceptorFile(withoutTimestamps, passwords), null);
		assertEquals("echo hello", call(null, client(withoutTimestamps, "consumer1", "secret")));
	}

	@Test
	public void securityDisabledAndMissingPasswordPath() throws Exception {
		String disabled = file("SECURITY_ENABLED=false");
		// Security is off and there is no password path at all.
		publish(new EchoImpl(), WSSecurityInInterceptor.WSSecurityInInterceptorFile(disabled, null), null);
		// No client interceptor is needed.
		assertEquals("echo hello", call(null));
		// a token is ignored, its Security header understood
		assertEquals("echo hello", call(null, client(file(), "consumer1", "wrong")));
		// Security is on but there is no password path, so even the right password is refused.
		publish(new EchoImpl(), WSSecurityInInterceptor.WSSecurityInInterceptorFile(file(), null), null);
		refused(null, client(file(), "consumer1", "secret"));
		// the client sends no token when its security is disabled
		publish(new EchoImpl(), WSSecurityInInterceptor.WSSecurityInInterceptorFile(file(), passwords), null);
		refused(null, client(disabled, "consumer1", "secret"));
		// a password file missing at the first message is read at the next one
		Path later = Paths.get(file());
		Files.delete(later);
		publish(new EchoImpl(), WSSecurityInInterceptor.WSSecurityInInterceptorFile(file(), later.toString()), null);
		refused(null, client(file(), "consumer1", "secret"));
		Files.write(later, Arrays.asList("consumer1=secret"));
		// Now the file exists and is read on this call.
		assertEquals("echo hello", call(null, client(file(), "consumer1", "secret")));
	}

	@Test
	public void configurationFromAnnotation() {
		// The no-argument interceptor takes its configuration from the implementor's
		// WSSecurityConfig.
		publish(new AnnotatedEcho(), new WSSecurityInInterceptor(), null);
		assertEquals("echo hello", call(null, WSSecurityOutInterceptor.WSSecurityOutInterceptorJndi("consumer1", "secret")));
		refused(null, WSSecurityOutInterceptor.WSSecurityOutInterceptorJndi("consumer1", "wrong"));
		// without the annotation there is no configuration
		publish(new EchoImpl(), new WSSecurityInInterceptor(), null);
		refused(null, WSSecurityOutInterceptor.WSSecurityOutInterceptorJndi("consumer1", "secret"));
	}
}
