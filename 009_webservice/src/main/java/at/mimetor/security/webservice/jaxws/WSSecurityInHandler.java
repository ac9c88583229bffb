package at.mimetor.security.webservice.jaxws;

import at.mimetor.security.webservice.WSSecurityInInterceptor;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.phase.Phase;

/**
 * Class to process Security-Headers at the javax.xml.ws level via the {@link javax.xml.ws.handler.soap.SOAPHandler}.
 * The default behaviour in order to handle the WebService-{@link javax.xml.ws.handler.soap.SOAPMessageContext}, is done in the {@link AbstractWSSecurityHandler}.
 * Therefore in this class only the User-Authentications are set:
 *  {@link #getConfigurationPath()} and  {@link #getPasswordPath()} might be overriden in order to set the paths.
 */
public class WSSecurityInHandler extends AbstractWSSecurityHandler {

    public WSSecurityInHandler() {
    }

   /**
     * Adds an {@link WSSecurityInInterceptor} to the soapMessage
     */
    @Override
    public final void handleInbound(SoapMessage soapMessage) {
        // A new interceptor is added to each inbound message's own chain. Both paths are read on
        // every call, so overridden getters take effect without caching.
        soapMessage.getInterceptorChain().add(new WSSecurityInInterceptor(Phase.USER_PROTOCOL, getConfigurationPath(), getPasswordPath(), !isFilePath()));
    }

    /**
     * This is the configuration-path which is used by the {@link #handleInbound(org.apache.cxf.binding.soap.SoapMessage)} method
     * If overriden return the path to the user-properties.
     * @return the default configuration-path if {@link #getPasswordPath()} is not <code>null</code>, otherwise <code>null</code>
     */
    public String getConfigurationPath() {
        // With the base getPasswordPath both paths are null, so the interceptor gets no
        // configuration. Overriding getPasswordPath alone switches on the default configuration
        // path.
        return getPasswordPath() != null ? getDefaultConfigurationPath() : null;
    }

    /**
     * This is the password-path which is used by the {@link #handleInbound(org.apache.cxf.binding.soap.SoapMessage)} method
     * If overriden return the path to the password-properties.
     * @return the path to the password-properties, <code>null</code> by default
     */
    public String getPasswordPath() {
        return null;
    }
}
