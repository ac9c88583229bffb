/*
 * Runs before the protocol phase, after the WSS4J interceptor has placed a SecurityContext with a
 * UsernameTokenPrincipal on the message. It logs that user into the endpoint's security domain,
 * registering a callback handler so login modules can read the token's nonce, created time and
 * digest. It replaces the SecurityContext with one built from the resulting Subject. The handler
 * is cleared again by a post-invoke interceptor or by handleFault. Faults whose message carries a
 * known authorization error code are rewritten into a SecurityException.
 */
package at.mimetor.security.servicesecurity.jboss;

import at.mimetor.security.servicesecurity.events.AuthenticationFailedEvent;
import at.mimetor.security.servicesecurity.events.AuthorizationFailureEvent;

import java.security.Principal;
import java.security.acl.Group;

import javax.security.auth.Subject;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.common.security.SimplePrincipal;
import org.apache.cxf.interceptor.security.DefaultSecurityContext;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.security.SecurityContext;
import org.apache.wss4j.common.principal.UsernameTokenPrincipal;
import org.jboss.security.auth.callback.CallbackHandlerPolicyContextHandler;
import org.jboss.wsf.spi.deployment.Endpoint;
import org.jboss.wsf.spi.security.SecurityDomainContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentifiziert ein SOAP-Request gegen die Security Domain des Endpoints und erzeugt daraus
 * ein Subject.
 */
class UsernameTokenSubjectCreatingInInterceptor extends AbstractPhaseInterceptor<SoapMessage> {

    // jboss error codes
    private static final String EJB_AUTHORIZATION_ERROR_CODE = "WFLYEJB0364";
    private static final String WS_AUTHORIZATION_ERROR_CODE = "JBWS024094";

    protected static final Logger LOG = LoggerFactory.getLogger(UsernameTokenSubjectCreatingInInterceptor.class);

    /**
     * When true, the authenticated Subject is pushed as the security context of the invocation.
     */
    private boolean propagateContext = true;

    UsernameTokenSubjectCreatingInInterceptor(final boolean propagateContext) {
        super(Phase.PRE_PROTOCOL);
        this.propagateContext = propagateContext;
    }

    @Override
    public void handleMessage(final SoapMessage message) {
        final SecurityContext context = message.get(SecurityContext.class);
        // A missing context and a context without a user principal are treated the same: a failure
        // event is fired and the request is rejected.
        if ((context == null) || (context.getUserPrincipal() == null))
        {
            fireFailureEventAndThrowFailureException("Keine Credentials in SOAP-Message vorhanden");
        }

        // The call above always throws, so the context is non-null at this point.
        assert context != null;

        final Principal p = context.getUserPrincipal();
        if (!(p instanceof UsernameTokenPrincipal)) {
            fireFailureEventAndThrowFailureException("Keine UsernameToken Principal in SOAP-Message vorhanden");
        }

        final Subject subject = createSubject(message, (UsernameTokenPrincipal)p);

        // The new principal comes from extractPrincipal, so the security domain's own principal
        // replaces the token principal when one is available.
        message.put(SecurityContext.class, new DefaultSecurityContext(extractPrincipal(context.getUserPrincipal(), subject), subject));
    }

    /**
     * This method never returns normally. The event is fired first, so listeners see the cause
     * even though the exception aborts the request.
     */
    private void fireFailureEventAndThrowFailureException(final String cause) {
        AuthenticationFailedEvent.fire(cause);
        throw new SecurityException("Authentifizierung fehlgeschlagen! " + cause);
    }

    private Subject createSubject(final SoapMessage message, final UsernameTokenPrincipal utPrincipal) {
        final Endpoint ep = message.getExchange().get(Endpoint.class);
        final SecurityDomainContext ctx = ep.getSecurityDomainContext();

        // The password value of the token is passed as the digest, along with the nonce and
        // created time needed to check it.
        final SecurityCallbackHandler handler = new SecurityCallbackHandler(
                utPrincipal.getCreatedTime(),
                utPrincipal.getNonce(),
                utPrincipal.getPassword());

        // This must happen before isValid, because the login modules run by isValid fetch the
        // token data through this handler.
        CallbackHandlerPolicyContextHandler.setCallbackHandler(handler);
        // Removes the handler again once the service has been invoked; on a fault handleFault
        // removes it.
        message.getInterceptorChain().add(new AbstractPhaseInterceptor<SoapMessage>(Phase.POST_INVOKE) {
            @Override
            public void handleMessage(final SoapMessage message) {
                CallbackHandlerPolicyContextHandler.setCallbackHandler(null);
            }
        });

        final Principal principal = new SimplePrincipal(utPrincipal.getName());
        final Subject subject = new Subject();
        // A rejected login throws directly, with no failure event.
        if (!ctx.isValid(principal, utPrincipal.getPassword(), subject)) {
            throw new SecurityException("Authentifizierung fehlgeschlagen!");
        }

        // A login that succeeds but adds no principal to the subject still counts as a failure.
        if (subject.getPrincipals().isEmpty()) {
            fireFailureEventAndThrowFailureException("Es wurde kein valides Subject erzeugt");
        }

        if (propagateContext) {
            ctx.pushSubjectContext(subject, principal, utPrincipal);
        }

        return subject;
    }

    /**
     * Takes the first principal in the subject's iteration order unless that principal is a Group.
     * For example, a subject whose first principal is a role Group, or an empty subject, yields
     * the original UsernameToken principal.
     */
    protected Principal extractPrincipal(final Principal originalPrincipal, final Subject subject) {
        final Principal[] ps = subject.getPrincipals().toArray(
                new Principal[subject.getPrincipals().size()]);
        if ((ps.length > 0) && (!(ps[0] instanceof Group))) {
            return ps[0];
        } else {
            return originalPrincipal;
        }
    }

    /**
     * Wandelt Autorisierungsfehler von EJB bzw. JBossWS in eine SecurityException um
     * und feuert ein AuthorizationFailureEvent.
     */
    @Override
    public void handleFault(final SoapMessage message)
    {
        // The handler is cleared first, because on a fault the post-invoke interceptor does not
        // clear it.
        CallbackHandlerPolicyContextHandler.setCallbackHandler(null);
        final Exception e = message.getContent(Exception.class);
        final String msg = e.getMessage();
        // Only messages containing one of the EJB or web-service authorization error codes are
        // rewritten. The original exception is kept as the cause.
        if ((msg != null) && ((msg.contains(EJB_AUTHORIZATION_ERROR_CODE)) || msg.contains(WS_AUTHORIZATION_ERROR_CODE))) {
            AuthorizationFailureEvent.fire();
            message.setContent(Exception.class, new SecurityException(
                    "Der Benutzer besitzt keine Berechtigung fuer diesen Service!", e));
        }
        super.handleFault(message);
    }

}
