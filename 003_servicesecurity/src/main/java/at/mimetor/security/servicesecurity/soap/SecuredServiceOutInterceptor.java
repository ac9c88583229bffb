/*
 * Adds WS-Security headers to outgoing SOAP messages. The WSS4J property map is built once in the
 * constructor. For every message, a WSS4J out interceptor that uses a copy of that map is inserted
 * into the chain. The two shorter constructors default to the pre-protocol phase.
 */
package at.mimetor.security.servicesecurity.soap;

import java.util.HashMap;
import java.util.Map;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.dom.handler.WSHandlerConstants;

/**
 * Interceptor für Service-Authentifizierung ausgehender SOAP Nachrichten.
 */
public final class SecuredServiceOutInterceptor  extends AbstractSoapInterceptor {

    private final Map<String, Object> outProps = new HashMap<>(16);

    public SecuredServiceOutInterceptor(String username, String password) {
        this(Phase.PRE_PROTOCOL, username, password, false);
    }

    public SecuredServiceOutInterceptor(String username, String password, boolean withTimestamp) {
        this(Phase.PRE_PROTOCOL, username, password, withTimestamp);
    }

    public SecuredServiceOutInterceptor(String phase, String username, String password, boolean withTimestamp) {
        super(phase);

        // The capacity covers both action names plus a separator. With a timestamp the action
        // reads timestamp, a space, then username token; without one it is just username token.
        StringBuilder action = new StringBuilder(WSHandlerConstants.TIMESTAMP.length() + WSHandlerConstants.USERNAME_TOKEN.length() + 2);

        if (withTimestamp) {
            action.append(WSHandlerConstants.TIMESTAMP)
                    .append(' ');
        }

        action.append(WSHandlerConstants.USERNAME_TOKEN);

        this.outProps.put(WSHandlerConstants.ACTION, action.toString());
        this.outProps.put(WSHandlerConstants.USER, username);
        this.outProps.put(WSHandlerConstants.PW_CALLBACK_REF, new PasswordHandler(password));
    }

    @Override
    public void handleMessage(SoapMessage m) {
        // Copying the map keeps this instance's properties untouched by whatever the per-message
        // interceptor does with its copy.
        WSS4JOutInterceptor oi = new WSS4JOutInterceptor(new HashMap<>(this.outProps));
        // Giving the new interceptor this interceptor's own phase places it in the same chain
        // stage when it is added.
        oi.setPhase(this.getPhase());
        m.getInterceptorChain().add(oi);
    }

}
