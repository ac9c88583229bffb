package at.mimetor.security.webservice.jaxws;

import at.mimetor.security.webservice.WSSecurityConfig;
import at.mimetor.security.webservice.WSSecurityInInterceptor;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.jaxws.handler.soap.SOAPMessageContextImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to process Security-Headers at the javax.xml.ws level via the {@link javax.xml.ws.handler.soap.SOAPHandler}.
 * <p>
 * The {@link AbstractWSSecurityHandler} can run in inbound and outbound mode. The direction is taken from the
 * MessageContext ({@link javax.xml.ws.handler.MessageContext#MESSAGE_OUTBOUND_PROPERTY}).
 * <p>
 * The credentials and configuration are provided by the extending classes
 * (see {@link WSSecurityInHandler} or {@link WSSecurityOutHandler}).
 */
public abstract class AbstractWSSecurityHandler implements SOAPHandler<SOAPMessageContext> {

    /**
     * Shared by all subclasses, so their messages are logged under this class's name.
     */
    protected static Logger logger = LoggerFactory.getLogger(AbstractWSSecurityHandler.class);

    /**
     * Package-visible so that handlers in this package can set it. false selects the package path
     * and true the filesystem path in getDefaultConfigurationPath; subclasses pass the negated
     * value to their interceptors.
     */
    boolean filePath = false;
    private Set<QName> headers = new HashSet<QName>();


    @SuppressWarnings("unchecked")
    /**{@inheritDoc}
     * <p>
     * The Message can only be processed if the context and message are CXF implementations ({@link org.apache.cxf.binding.soap.SoapMessage}),
     * otherwise an error is logged and <code>false</code> is returned. An {@link IllegalStateException} is thrown if the
     * outbound property is missing.
     */
    public final boolean handleMessage(SOAPMessageContext context)
    {
        boolean securityHandled = false;
        // Only the CXF context exposes the wrapped SoapMessage. Any other context falls through to
        // the error log and returns false, and under JAX-WS a false return stops further handler
        // processing for the message.
        if(context instanceof SOAPMessageContextImpl)
        {
            SOAPMessageContextImpl cxfContext = (SOAPMessageContextImpl) context;
            if(cxfContext.getWrappedMessage() instanceof SoapMessage )
            {
                SoapMessage cxfMessage = (SoapMessage) cxfContext.getWrappedMessage();
                Boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

                // A missing direction throws instead of picking inbound or outbound, so no
                // interceptor is added for a guessed direction.
                if(outbound == null)
                {
                    String errorMsg = "Cannot obtain message property: "+MessageContext.MESSAGE_OUTBOUND_PROPERTY;
                    logger.error(errorMsg);
                    throw new IllegalStateException(errorMsg);
                }

                // Unboxing cannot throw here because null was rejected above.
                if (outbound)
                    handleOutbound(cxfMessage);
                else
                    handleInbound(cxfMessage);
                // Set even when the hook for this direction is the base no-op, so a handler that
                // covers only one direction still returns true.
                securityHandled = true;
            }
        }
        if(!securityHandled)
        {
            logger.error("SOAPMessageContext or SoapMessage is no CXF-implementation. Message cannot be processed!");
        }
        return securityHandled;
    }

    /**
     * Method to add some {@link org.apache.cxf.phase.Interceptor} to the {@link org.apache.cxf.binding.soap.SoapMessage}
     * which get used if the message {@link javax.xml.ws.handler.Handler} direction is <b>inbound</b>.
     * @param soapMessage message that shall be processed
     */
    public void handleInbound(SoapMessage soapMessage){

    }

    /**
     * Method to process the message if the message {@link javax.xml.ws.handler.Handler} direction is <b>outbound</b>.
     * @param soapMessage message that shall be processed
     */
    public void handleOutbound(SoapMessage soapMessage){    }

    /**
     * Method to return the default configurationPath.
     * The paths depend on the {@link AbstractWSSecurityHandler#filePath}
     * @return the default configuration-path for the user data
     */
    String getDefaultConfigurationPath()
    {
        // Chooses only between two fixed defaults. Callers decide whether to use the result.
        if(isFilePath())
        {
            //filesystem path of the configuration
            return WSSecurityConfig.DEFAULT_CONFIGURATION_FILE;
        }
        else
        {
            //package path of the configuration
            return WSSecurityConfig.DEFAULT_CONFIGURATION_JNDI;
        }
    }

    /**
     * @return true if the {@link AbstractWSSecurityHandler#filePath} is set to true
     */
    public boolean isFilePath() {
        return filePath;
    }

    /**
     * Fault messages are not processed by this handler.
     * @return always <code>false</code>
     */
    public final boolean handleFault(SOAPMessageContext context) {
        // Under JAX-WS, returning false also stops fault processing by the handlers after this
        // one.
        return false;
    }

    /**
     * Nothing to release when the message exchange is closed.
     * @param context the message context
     */
    public final void close(MessageContext context) {
        //nothing to do
    }

    /**
     * Set of {@link QName}s of the processable headers. Only {@link WSSecurityInInterceptor#HEADERS} are
     * returned.
     */
    public final Set<QName> getHeaders() {
        // Returns the interceptor's shared set, so the headers declared to the runtime are exactly
        // the ones the inbound interceptor processes.
        return WSSecurityInInterceptor.HEADERS;
    }
}
