/*
 * Publishes two endpoints through SoapServer.publish on one free localhost port and calls them
 * through SoapClient or raw HTTP posts. echo uses the JAAS domain soap-example. refusing's service
 * always throws, and its domain context delegates to soap-example except for pushSubjectContext,
 * which only records the subject. A ListAppender on the SERVICE_SECURITY_LOGGING logger collects
 * the security log, so tests can compare messages and MDC fields. After each test,
 * resetEndpointProperties removes the properties the tests set and clears the log, so every test
 * starts from the endpoints' default configuration.
 */
package at.mimetor.security.examples.soap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebService;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.jacc.PolicyContextException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.jboss.security.auth.callback.CallbackHandlerPolicyContextHandler;
import org.jboss.wsf.spi.security.SecurityDomainContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import at.mimetor.commons.events.EventBus;
import at.mimetor.security.host.JaasSecurityDomainContext;
import at.mimetor.security.host.NamingBindings;
import at.mimetor.security.servicesecurity.ServicePrincipal;
import at.mimetor.security.servicesecurity.events.SecurityEventBus;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * The SOAP example over HTTP on localhost: SoapClient (SecuredServiceClient) against SoapServer
 * (SecuredServiceJaasInInterceptor, the host stand-ins, soap/jaas.conf, soap/consumers.properties).
 */
public class SoapExampleTest {

    /**
     * Prefix of the endpoint property names; acceptTimestamp, disableBspComplianceCheck or
     * disableSubjectPropagation is appended to it.
     */
    private static final String PROPERTY = "at.mimetor.servicesecurity.soap.";
    /**
     * With PasswordText or PasswordDigest appended, this gives the Type attribute of the Password
     * element.
     */
    private static final String TOKEN_PROFILE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#";
    /**
     * Attribute text for the Nonce start tag; it includes the leading space, which digestToken
     * inserts as is.
     */
    private static final String BASE64 = " EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"";
    /**
     * Answer prefix of Echo.Service for consumer1: name, roles, application id and a colon; the
     * echoed text follows.
     */
    private static final String CONSUMER1 = "consumer1 [authenticated, reader, writer] APP-1: ";
    /**
     * Fault message for any refused authentication; each logged failure message also begins with
     * it.
     */
    private static final String AUTHENTICATION_FAILED = "Authentifizierung fehlgeschlagen!";

    /**
     * Started and attached in publish and cleared after each test, so list indexes count from the
     * current test's first request.
     */
    private static final ListAppender<ILoggingEvent> SECURITY_LOG = new ListAppender<>();
    /**
     * Written on the server's request thread and read on the test thread, so the list must be
     * thread-safe.
     */
    private static final List<String> PUSHED_SUBJECTS = new CopyOnWriteArrayList<>();
    private static EndpointImpl echo;
    private static EndpointImpl refusing;

    /** A service that fails with the text it was sent, as the container does for a caller without the role. */
    @WebService(serviceName = "Refusing", targetNamespace = "urn:examples:soap", endpointInterface = "at.mimetor.security.examples.soap.Echo")
    public static class Refusing implements Echo {
        @Override
        public String echo(final String text) {
            // The sent text becomes the fault message, so each test chooses the fault through the
            // text it sends.
            throw new IllegalStateException(text);
        }
    }

    @BeforeClass
    public static void publish() throws Exception {
        System.setProperty("java.security.auth.login.config", "soap/jaas.conf");
        // refresh makes JAAS reread the configuration from the path set just before.
        Configuration.getConfiguration().refresh();
        NamingBindings.bindAll(Paths.get("soap/consumers.properties"));
        SECURITY_LOG.start();
        ((Logger) LoggerFactory.getLogger("SERVICE_SECURITY_LOGGING")).addAppender(SECURITY_LOG);
        final String base;
        // The probe socket is closed before publishing, so the endpoints can bind its port; both
        // are served under /soap/.
        try (ServerSocket probe = new ServerSocket(0)) {
            base = "http://localhost:" + probe.getLocalPort() + "/soap/";
        }
        echo = SoapServer.publish(new Echo.Service(), base + "echo", new JaasSecurityDomainContext("soap-example"));
        // A second context for refusing to delegate to, so it authenticates the same consumers as
        // echo.
        final SecurityDomainContext domain = new JaasSecurityDomainContext("soap-example");
        refusing = SoapServer.publish(new Refusing(), base + "refusing", new SecurityDomainContext() {
            public String getSecurityDomain() {
                return domain.getSecurityDomain();
            }
            public boolean isValid(final Principal principal, final Object credential, final Subject subject) {
                return domain.isValid(principal, credential, subject);
            }
            public boolean doesUserHaveRole(final Principal principal, final Set<Principal> roles) {
                return domain.doesUserHaveRole(principal, roles);
            }
            public Set<Principal> getUserRoles(final Principal principal) {
                return domain.getUserRoles(principal);
            }
            public void pushSubjectContext(final Subject subject, final Principal principal, final Object credential) {
                // Records the ServicePrincipal's name followed by its roles, sorted, for example
                // consumer1[authenticated, reader, writer]; it does not delegate to domain.
                PUSHED_SUBJECTS.add(subject.getPrincipals(ServicePrincipal.class).iterator().next().getName()
                        + new TreeSet<>(JaasSecurityDomainContext.roles(subject)));
            }
            public void cleanupSubjectContext() {
                domain.cleanupSubjectContext();
            }
            public void runAs(final Callable<Void> action) throws Exception {
                domain.runAs(action);
            }
        });
    }

    @AfterClass
    public static void stop() {
        echo.stop();
        refusing.stop();
    }

    @After
    public void resetEndpointProperties() {
        // Each property is removed with null on both endpoints, including CXF's nonce cache
        // switch, so no setting carries over into the next test.
        for (final String property : List.of(PROPERTY + "acceptTimestamp", PROPERTY + "disableBspComplianceCheck",
                PROPERTY + "disableSubjectPropagation", "ws-security.enable.nonce.cache")) {
            property(echo, property, null);
            property(refusing, property, null);
        }
        SECURITY_LOG.list.clear();
    }

    @Test
    public void knownConsumerGetsItsNameRolesAndApplicationIdAndTheRequestIsLoggedWithItsMdcFields() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<>();
        // Subscribes to every event type; each entry pairs the event's class name with the MDC of
        // the thread that delivered it.
        final EventBus.Subscription subscription = SecurityEventBus.INSTANCE.subscribe(Object.class,
                event -> events.add(event.getClass().getSimpleName() + mdc()));

        // The last argument false means no timestamp is sent.
        assertEquals(CONSUMER1 + "hello", SoapClient.call(echo.getAddress(), "consumer1", "secret1", "hello", false));

        // Entry 0 is this request's successful authentication, with its MDC fields.
        final Map<String, String> fields = SECURITY_LOG.list.get(0).getMDCPropertyMap();
        assertEquals("Authentifizierung erfolgreich!", SECURITY_LOG.list.get(0).getFormattedMessage());
        assertEquals("consumer1", fields.get("service_security_consumer"));
        assertEquals("soap-example", fields.get("service_security_provider"));
        assertEquals("jndi", fields.get("service_security_identityProvider"));
        assertEquals("E", fields.get("service_security_systemmodus"));
        assertEquals("127.0.0.1", fields.get("service_security_consumerIp"));
        assertEquals(echo.getAddress(), fields.get("service_security_serviceUrl"));
        // The nonce field decodes from Base64 to 16 bytes.
        assertEquals(16, Base64.getDecoder().decode(fields.get("service_security_nonce")).length);
        // the request ends with the finished event, which leaves the server thread's MDC without the request's fields
        for (int i = 0; i < 50 && !events.get(events.size() - 1).startsWith("AuthenticationFinishedEvent"); i++) {
            // Waits at most 50 times 100 ms, five seconds, for the last recorded event to be the
            // finished one.
            Thread.sleep(100);
        }
        subscription.unsubscribe();
        // "{}" after the class name means the delivering thread's MDC was empty when the finished
        // event arrived.
        assertEquals("AuthenticationFinishedEvent{}", events.get(events.size() - 1));
    }

    @Test
    public void wrongPasswordUnknownConsumerAndPlaintextOrMissingPasswordAreRefused() throws Exception {
        // A wrong password and an unknown user get the same fault text, while the log records
        // different reasons.
        assertFault(AUTHENTICATION_FAILED, () -> SoapClient.call(echo.getAddress(), "consumer1", "wrong", "x", false));
        assertFault(AUTHENTICATION_FAILED, () -> SoapClient.call(echo.getAddress(), "nobody", "secret1", "x", false));
        // Raw posts: a plain-text password, then an empty string, which leaves a UsernameToken
        // holding only the username.
        assertTrue(post(echo, "<wsse:Password Type=\"" + TOKEN_PROFILE + "PasswordText\">secret1</wsse:Password>").contains("Fault"));
        assertTrue(post(echo, "").contains("Fault"));
        // Four failures, logged in the order the requests were sent; each adds a reason, and
        // sometimes a detail, to the fault text.
        assertEquals(List.of("Authentifizierung fehlgeschlagen! (Grund: Invalide Credentials, Detail: Ungueltiges Passwort)",
                "Authentifizierung fehlgeschlagen! (Grund: Unbekannter Benutzername)",
                "Authentifizierung fehlgeschlagen! (Grund: Unsupported UsernameToken-Type: Plaintext password)",
                "Authentifizierung fehlgeschlagen! (Grund: Unsupported UsernameToken-Type: Unknown password)"), loggedMessages());
    }

    @Test
    public void replayedNonceIsRefusedByTheNonceCacheAndWithoutItByTheNonceStoreOfTheRealm() throws Exception {
        // digestToken draws a new nonce, so the same string is posted twice to replay it.
        final String token = digestToken("secret1", BASE64);
        assertTrue(post(echo, token).contains(CONSUMER1 + "digest"));
        // The replay fails WS-Security verification and adds no entry to the security log, as the
        // final list shows.
        assertTrue(post(echo, token).contains("A security error was encountered when verifying the message"));

        // With CXF's nonce cache off, a replayed new token passes WS-Security and is refused by
        // the realm, which logs the replay reason.
        property(echo, "ws-security.enable.nonce.cache", "false");
        final String uncachedToken = digestToken("secret1", BASE64);
        assertTrue(post(echo, uncachedToken).contains(CONSUMER1 + "digest"));
        assertTrue(post(echo, uncachedToken).contains(AUTHENTICATION_FAILED));
        assertEquals(List.of("Authentifizierung erfolgreich!", "Authentifizierung erfolgreich!",
                "Authentifizierung fehlgeschlagen! (Grund: Invalide Credentials, Detail: Replay erhalten)"), loggedMessages());
    }

    @Test
    public void timestampAndNonBspTokensPassOnlyWhereTheEndpointAcceptsThem() throws Exception {
        // With default settings, a request that carries a timestamp fails WS-Security
        // verification.
        assertFault("A security error was encountered when verifying the message",
                () -> SoapClient.call(echo.getAddress(), "consumer1", "secret1", "x", true));

        // "TRUE" in upper case is accepted; afterwards calls both with and without a timestamp
        // pass.
        property(echo, PROPERTY + "acceptTimestamp", "TRUE");
        assertEquals(CONSUMER1 + "x", SoapClient.call(echo.getAddress(), "consumer1", "secret1", "x", true));
        assertEquals(CONSUMER1 + "x", SoapClient.call(echo.getAddress(), "consumer1", "secret1", "x", false));
        // without the actions checked, a request without token is still refused
        assertTrue(post(echo, null).contains(AUTHENTICATION_FAILED));
        // a nonce without EncodingType breaks the Basic Security Profile
        assertTrue(post(echo, digestToken("secret1", "")).contains("Fault"));
        // With the compliance check turned off, the same kind of token without EncodingType is
        // accepted.
        property(echo, PROPERTY + "disableBspComplianceCheck", "true");
        assertTrue(post(echo, digestToken("secret1", "")).contains(CONSUMER1 + "digest"));
    }

    @Test
    public void authorizationFaultsOfTheContainerBecomeKeineBerechtigungAndOthersPassUnchanged() {
        final String noPermission = "Der Benutzer besitzt keine Berechtigung fuer diesen Service!";
        // The two texts carrying these container codes come back as noPermission; any other text
        // comes back unchanged.
        assertFault(noPermission, () -> SoapClient.call(refusing.getAddress(), "consumer1", "secret1", "WFLYEJB0364: not allowed", false));
        assertFault(noPermission, () -> SoapClient.call(refusing.getAddress(), "consumer1", "secret1", "JBWS024094: not allowed", false));
        assertFault("something else", () -> SoapClient.call(refusing.getAddress(), "consumer1", "secret1", "something else", false));
        // The two mapped calls each log a success, then an authorization failure, at entries 1 and
        // 3. Five entries in total means the third call logs only its authentication.
        assertEquals("Autorisierung fehlgeschlagen!", SECURITY_LOG.list.get(1).getFormattedMessage());
        assertEquals("Autorisierung fehlgeschlagen!", SECURITY_LOG.list.get(3).getFormattedMessage());
        assertEquals(5, SECURITY_LOG.list.size());
    }

    @Test
    public void authenticatedSubjectIsPropagatedUnlessTheEndpointDisablesIt() {
        // Clears subjects recorded during earlier tests on refusing.
        PUSHED_SUBJECTS.clear();
        assertFault("x", () -> SoapClient.call(refusing.getAddress(), "consumer1", "secret1", "x", false));
        // The pushed subject carries consumer1 with all three roles.
        assertEquals(List.of("consumer1[authenticated, reader, writer]"), PUSHED_SUBJECTS);

        property(refusing, PROPERTY + "disableSubjectPropagation", "true");
        assertFault("x", () -> SoapClient.call(refusing.getAddress(), "consumer1", "secret1", "x", false));
        // The size stays 1: with propagation disabled, the second call pushes no subject.
        assertEquals(1, PUSHED_SUBJECTS.size());
    }

    @Test
    public void theCallbackHandlerOfAFailedRequestIsRemovedFromItsThread() {
        final List<Object> handlers = new CopyOnWriteArrayList<>();
        // In the SETUP phase of the out-fault chain, this records the CallbackHandler that the
        // JBoss policy context handler holds for the current thread.
        final Interceptor<Message> recorder = new AbstractPhaseInterceptor<Message>(Phase.SETUP) {
            @Override
            public void handleMessage(final Message message) {
                try {
                    handlers.add(new CallbackHandlerPolicyContextHandler().getContext("org.jboss.security.auth.spi.CallbackHandler", null));
                } catch (PolicyContextException ex) {
                    throw new Fault(ex);
                }
            }
        };
        // the fault is answered on the request's thread, after the in-interceptors handled it
        echo.getServer().getEndpoint().getOutFaultInterceptors().add(recorder);
        // The same recorder is added to both endpoints, so both faults are recorded in one list.
        refusing.getServer().getEndpoint().getOutFaultInterceptors().add(recorder);
        try {
            assertFault(AUTHENTICATION_FAILED, () -> SoapClient.call(echo.getAddress(), "consumer1", "wrong", "x", false));
            assertFault("x", () -> SoapClient.call(refusing.getAddress(), "consumer1", "secret1", "x", false));
        } finally {
            // The recorder is removed in finally, so later tests' faults are not recorded even
            // when an assertion fails.
            echo.getServer().getEndpoint().getOutFaultInterceptors().remove(recorder);
            refusing.getServer().getEndpoint().getOutFaultInterceptors().remove(recorder);
        }
        // Two nulls: after a failed authentication, and after a fault from the service, no
        // CallbackHandler is left on the thread when the fault is written.
        assertEquals(Collections.nCopies(2, null), handlers);
    }

    @Test
    public void nonceStoreOfTheRealmIsMonitoredOverJmx() throws Exception {
        SoapClient.call(echo.getAddress(), "consumer1", "secret1", "x", false);
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The monitor is registered under the security domain's name, soap-example.
        final ObjectName monitor = new ObjectName("at.mimetor.servicesecurity:type=NonceStoreMonitor,name=soap-example");
        // After one successful call the store holds a nonce. removeExpired right after the call
        // leaves the count above zero, and clear brings it to zero.
        assertTrue((Long) server.getAttribute(monitor, "NonceCount") > 0);
        server.invoke(monitor, "removeExpired", null, null);
        assertTrue((Long) server.getAttribute(monitor, "NonceCount") > 0);
        server.invoke(monitor, "clear", null, null);
        assertEquals(0L, server.getAttribute(monitor, "NonceCount"));
    }

    /** Sets (or with null removes) an endpoint property, as the endpoint configuration of the host does. */
    private static void property(final EndpointImpl endpoint, final String name, final String value) {
        endpoint.getServer().getEndpoint().getEndpointInfo().setProperty(name, value);
    }

    private static String mdc() {
        final Map<String, String> mdc = MDC.getCopyOfContextMap();
        // getCopyOfContextMap can return null when the thread has no MDC; that case is written as
        // "{}", like an empty map.
        return mdc == null ? "{}" : mdc.toString();
    }

    private static List<String> loggedMessages() {
        final List<String> messages = new ArrayList<>();
        SECURITY_LOG.list.forEach(event -> messages.add(event.getFormattedMessage()));
        return messages;
    }

    private static void assertFault(final String message, final Runnable call) {
        try {
            // fail throws an AssertionError, which is not caught, so a call that succeeds fails
            // the test; only SOAPFaultException is caught and its message compared.
            call.run();
            fail("no fault");
        } catch (SOAPFaultException ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    /** A UsernameToken with a password digest (WSS UsernameToken profile) and a fresh nonce. */
    private static String digestToken(final String password, final String nonceEncoding) throws Exception {
        // Digest = Base64(SHA-1(nonce bytes + created as UTF-8 + password as UTF-8));
        // digest(password) feeds the password in last.
        final byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        // Instant.toString gives an ISO-8601 UTC time, which goes both into the digest and into
        // the Created element, so the two agree.
        final String created = Instant.now().toString();
        final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(created.getBytes(UTF_8));
        // nonceEncoding goes straight into the Nonce start tag, so it must begin with a space or
        // be empty.
        return "<wsse:Password Type=\"" + TOKEN_PROFILE + "PasswordDigest\">" + Base64.getEncoder().encodeToString(sha1.digest(password.getBytes(UTF_8)))
                + "</wsse:Password><wsse:Nonce" + nonceEncoding + ">" + Base64.getEncoder().encodeToString(nonce)
                + "</wsse:Nonce><wsu:Created>" + created + "</wsu:Created>";
    }

    /**
     * Sends a raw SOAP request with a UsernameToken of consumer1 with the given password elements (null: no Security
     * header); answers the response body.
     */
    private static String post(final EndpointImpl endpoint, final String passwordElements) throws Exception {
        // Posting by hand bypasses SecuredServiceClient, so the test controls every element of the
        // UsernameToken.
        final HttpURLConnection connection = (HttpURLConnection) new URL(endpoint.getAddress()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml");
        // The body always calls echo with arg0 "digest", so successful answers contain CONSUMER1 +
        // "digest".
        connection.getOutputStream().write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
                + (passwordElements == null ? "" : "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
                + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
                + "<wsse:UsernameToken><wsse:Username>consumer1</wsse:Username>" + passwordElements + "</wsse:UsernameToken></wsse:Security>")
                + "</s:Header><s:Body><e:echo xmlns:e=\"urn:examples:soap\"><arg0>digest</arg0></e:echo></s:Body></s:Envelope>").getBytes(UTF_8));
        // For status 400 and above the fault is in the error stream; reading either stream as text
        // lets tests search the answer for "Fault" or a message.
        return new String((connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), UTF_8);
    }
}
