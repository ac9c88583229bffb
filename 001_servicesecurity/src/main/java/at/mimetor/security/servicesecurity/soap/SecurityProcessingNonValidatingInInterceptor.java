package at.mimetor.security.servicesecurity.soap;

import at.mimetor.security.servicesecurity.events.AuthenticationFailedEvent;

import java.util.Map;

import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.message.token.UsernameToken;
import org.apache.wss4j.dom.validate.UsernameTokenValidator;

/**
 * Custom WSS4J Interceptor der die Validierung der Username-Tokens deaktiviert
 * und die Passwort-Überprüfung dem Application Server bzw. JAAS überlässt.
 */
class SecurityProcessingNonValidatingInInterceptor extends WSS4JInInterceptor {

    /**
     * properties hold the WSS4J settings built by createSecurityProcessingInterceptorProperties.
     */
    SecurityProcessingNonValidatingInInterceptor(final Map<String, Object> properties) {
        super(properties);
    }

    /**
     * utNoCallbacks is ignored. The engine is always built with the validator below registered for
     * UsernameToken elements.
     */
    @Override
    protected WSSecurityEngine getSecurityEngine(final boolean utNoCallbacks) {
        final WSSConfig config = WSSConfig.getNewInstance();
        final CustomUsernameTokenValidator validator = new CustomUsernameTokenValidator();
        config.setValidator(WSConstants.USERNAME_TOKEN, validator);
        final WSSecurityEngine engine = new WSSecurityEngine();
        engine.setWssConfig(config);
        return engine;
    }

    /**
     * Only digest passwords pass without checking. Custom, plaintext and unknown password types
     * fire AuthenticationFailedEvent and fail with UNSUPPORTED_SECURITY_TOKEN.
     */
    private static class CustomUsernameTokenValidator extends UsernameTokenValidator {
        @Override
        protected void verifyCustomPassword(final UsernameToken usernameToken, final RequestData data) throws WSSecurityException {
            fireAuthenticationFailureEvent("Custom password");
            throw new WSSecurityException(WSSecurityException.ErrorCode.UNSUPPORTED_SECURITY_TOKEN);
        }

        @Override
        protected void verifyPlaintextPassword(final UsernameToken usernameToken, final RequestData data) throws WSSecurityException {
            fireAuthenticationFailureEvent("Plaintext password");
            throw new WSSecurityException(WSSecurityException.ErrorCode.UNSUPPORTED_SECURITY_TOKEN);
        }

        /**
         * Here we don't need to verify the password at all as the login module will do
         * that on our behalf. The login modules need to access the password, thus it has to be caught
         * in a special callback.
         */
        @Override
        protected void verifyDigestPassword(final UsernameToken usernameToken, final RequestData data) throws WSSecurityException {
            // accept everything
        }

        @Override
        protected void verifyUnknownPassword(final UsernameToken usernameToken, final RequestData data) throws WSSecurityException {
            fireAuthenticationFailureEvent("Unknown password");
            throw new WSSecurityException(WSSecurityException.ErrorCode.UNSUPPORTED_SECURITY_TOKEN);
        }

        /**
         * cause names the rejected password type.
         */
        private void fireAuthenticationFailureEvent(final String cause) {
            AuthenticationFailedEvent.fire("Unsupported UsernameToken-Type: " + cause);
        }
    }
}
