/*
 * Stand-in for the CXF interceptor with which JBossWS associates a request with its deployed endpoint: it puts the
 * Endpoint into the exchange, under Endpoint.class.
 */
package at.mimetor.security.host;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.jboss.wsf.spi.deployment.Endpoint;

public final class EndpointAssociationInterceptor extends AbstractPhaseInterceptor<Message> {

    private final Endpoint endpoint;

    public EndpointAssociationInterceptor(final Endpoint endpoint) {
        super(Phase.RECEIVE);
        this.endpoint = endpoint;
    }

    @Override
    public void handleMessage(final Message message) {
        message.getExchange().put(Endpoint.class, endpoint);
    }
}
