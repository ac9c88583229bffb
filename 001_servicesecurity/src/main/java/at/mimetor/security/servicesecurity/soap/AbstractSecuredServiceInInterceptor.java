/*
 * Base for interceptors that secure a SOAP service with a UsernameToken, and optionally a
 * Timestamp, in the WS-Security header. At the pre-protocol phase it fires an event with the
 * client address and request URL. It then inserts a WSS4J interceptor configured from endpoint
 * properties, plus a post-invoke interceptor that fires the finished event. Last, it asks the
 * subclass to add its validating interceptors after the WSS4J one. On a fault, handleFault fires
 * the finished event instead.
 */
package at.mimetor.security.servicesecurity.soap;

import at.mimetor.security.servicesecurity.events.AuthenticationFinishedEvent;
import at.mimetor.security.servicesecurity.events.RequestDataExtractedEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.handler.WSHandlerConstants;

/**
 * Ermöglicht es einen Webservice mithilfe eines UsernameTokens und/oder eines Timestamps
 * in der WSS4J SOAP Security Section abzusichern.
 * <p/>
 * Implementierungen muessen entsprechende Subklassen erstellen.
 * <p/>
 * Der Interceptor liest den Username/Timestamp bereits in der CXF pre-protocol-Phase aus.
 */
public abstract class AbstractSecuredServiceInInterceptor extends AbstractSoapInterceptor {
    private static final String ACCEPT_TIMESTAMP_PROPERTY = "at.mimetor.servicesecurity.soap.acceptTimestamp";
    private static final String DISABLE_BSP_COMPLIANCE_PROPERTY = "at.mimetor.servicesecurity.soap.disableBspComplianceCheck";
    /**
     * These are the WS-Security header names in the 1.0 and 1.1 namespaces, reported through
     * getUnderstoodHeaders. This lets a mustUnderstand Security header be accepted.
     */
    private static final Set<QName> HEADERS;

    /**
     * The capacity covers both action names plus a separating space, with one character to spare.
     */
    private static final int ACTION_LENGTH = WSConstants.TIMESTAMP_TOKEN_LN.length() + WSConstants.USERNAME_TOKEN_LN.length() + 2;

    private static final int INITIAL_PROPERTIES_CAPACITY = 16;
    private static final String TRUE = "true";

    static {
        final Set<QName> headers = new HashSet<QName>(2);
        headers.add(new QName(WSConstants.WSSE_NS, WSConstants.WSSE_LN));
        headers.add(new QName(WSConstants.WSSE11_NS, WSConstants.WSSE_LN));
        HEADERS = Collections.unmodifiableSet(headers);
    }

    public AbstractSecuredServiceInInterceptor() {
        this(Phase.PRE_PROTOCOL);
    }

    public AbstractSecuredServiceInInterceptor(final String phase) {
        super(phase);
    }

    protected abstract void addValidatingInInterceptors(SoapMessage message, final String afterInterceptor);

    /**
     * Liest die Request-Daten aus und fügt die Interceptoren zur Verarbeitung des
     * Username/Timestamp Headers der SOAP-Nachricht in die Interceptor-Kette ein.
     */
    @Override
    public void handleMessage(final SoapMessage message) {
        extractRequestData(message);
        addSecurityInterceptors(message);
    }

    private void addSecurityInterceptors(final SoapMessage message) {
        final SecurityProcessingNonValidatingInInterceptor interceptor = new SecurityProcessingNonValidatingInInterceptor(
                createSecurityProcessingInterceptorProperties(message));
        // When timestamps are accepted, WSS4J does not insist that the received actions match the
        // configured list exactly. A request without a Timestamp therefore still passes.
        interceptor.setIgnoreActions(isTimestampAccepted(message));
        message.getInterceptorChain().add(interceptor);

        // register a special 'post-invoke' interceptor which fires the finished event once the request
        // has been invoked (faults are covered by handleFault)
        message.getInterceptorChain().add(new AbstractPhaseInterceptor<SoapMessage>(Phase.POST_INVOKE) {
            @Override
            public void handleMessage(final SoapMessage message) {
                AuthenticationFinishedEvent.fire();
            }
        });

        // Interceptor ids default to the class name, so subclasses can order their validators
        // after the WSS4J processing that creates the SecurityContext.
        addValidatingInInterceptors(message, SecurityProcessingNonValidatingInInterceptor.class.getName());
    }

    private void extractRequestData(final SoapMessage message) {
        // This is the key under which the servlet transport stores the HTTP request. Without a
        // servlet request, no data event is fired.
        final HttpServletRequest request = (HttpServletRequest) message.get("HTTP.REQUEST");
        if (request != null) {
            RequestDataExtractedEvent.fire(request.getRemoteAddr(), request.getRequestURL().toString());
        }
    }

    /**
     * Die von Klasse verarbeiteten SOAP-Header {@link #handleMessage(org.apache.cxf.binding.soap.SoapMessage)}.
     */
    public Set<QName> getUnderstoodHeaders() {
        return HEADERS;
    }

    protected Map<String, Object> createSecurityProcessingInterceptorProperties(final SoapMessage message) {
        final Map<String, Object> props = new HashMap<String, Object>(INITIAL_PROPERTIES_CAPACITY);
        final StringBuilder action = new StringBuilder(ACTION_LENGTH);
        // For example, with timestamps accepted the action is "Timestamp UsernameToken". Otherwise
        // it is just "UsernameToken".
        if (isTimestampAccepted(message)) {
            action.append(WSConstants.TIMESTAMP_TOKEN_LN).append(" ");
        }
        action.append(WSConstants.USERNAME_TOKEN_LN);

        props.put(WSHandlerConstants.ACTION, action.toString());
        if (isBspComplianceCheckDisabled(message)) {
            // This switches off WSS4J's Basic Security Profile checks for this endpoint.
            props.put(WSHandlerConstants.IS_BSP_COMPLIANT, "false");
        }
        return props;
    }

    protected boolean isTimestampAccepted(final SoapMessage message) {
        return isEndpointPropertyTrue(ACCEPT_TIMESTAMP_PROPERTY, message);
    }

    private boolean isBspComplianceCheckDisabled(final SoapMessage message) {
        return isEndpointPropertyTrue(DISABLE_BSP_COMPLIANCE_PROPERTY, message);
    }

    protected boolean isEndpointPropertyTrue(final String property, final SoapMessage message) {
        // The value is read from the endpoint configuration, not from message or exchange
        // properties.
        final String endpointValue = message.getExchange().getEndpoint().getEndpointInfo()
                .getProperty(property, String.class);

        if (endpointValue != null) {
            // For example, "TRUE" gives true, while "yes" or a missing property gives false.
            return TRUE.equalsIgnoreCase(endpointValue);
        }
        return false;
    }

    /**
     * In the case of a fault this interceptor does not abort the interceptor chain
     * but only fires the AuthenticationFinishedEvent
     */
    @Override
    public void handleFault(final SoapMessage message) {
        // super.handleFault is not called, so firing the event is the only fault handling done
        // here.
        AuthenticationFinishedEvent.fire();
    }

}
