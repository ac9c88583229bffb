/*
 * Authenticates incoming SOAP requests against the JAAS security domain of the endpoint. It turns
 * on the WS-Security nonce cache unless the message context already configures it. The base class
 * then adds the WSS4J processing, and this class supplies a
 * UsernameTokenSubjectCreatingInInterceptor that runs after that processing and builds the
 * caller's Subject.
 */
package at.mimetor.security.servicesecurity.jboss;

import at.mimetor.security.servicesecurity.soap.AbstractSecuredServiceInInterceptor;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.ws.security.SecurityConstants;

/**
 * InInterceptor, der die Authentifizierung ueber die JAAS Security Domain des Jboss Endpoints durchfuehrt.
 */
public class SecuredServiceJaasInInterceptor extends AbstractSecuredServiceInInterceptor {

    private static final String DISABLE_SUBJECT_PROPAGATION_PROPERTY = "at.mimetor.servicesecurity.soap.disableSubjectPropagation";

    public SecuredServiceJaasInInterceptor() {
    }

    public SecuredServiceJaasInInterceptor(final String phase) {
        super(phase);
    }

    @Override
    public void handleMessage(final SoapMessage message) {
        // ws-security.enable.nonce.cache wird aktiviert, sofern es nicht explizit konfiguriert ist.
        if (message.getContextualProperty(SecurityConstants.ENABLE_NONCE_CACHE) == null) {
            // The setting is put on this message before super.handleMessage runs, so the security
            // processing added later for this request sees it.
            message.put(SecurityConstants.ENABLE_NONCE_CACHE, "true");
        }
        super.handleMessage(message);
    }

    @Override
    protected void addValidatingInInterceptors(final SoapMessage message, final String afterInterceptor) {
        final UsernameTokenSubjectCreatingInInterceptor interceptor = new UsernameTokenSubjectCreatingInInterceptor(
                !isEndpointPropertyTrue(DISABLE_SUBJECT_PROPAGATION_PROPERTY, message));
        interceptor.addAfter(afterInterceptor);
        message.getInterceptorChain().add(interceptor);
    }

}
