package at.mimetor.security.webservice;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.handler.WSHandlerConstants;

public final class WSSecurityInInterceptor extends AbstractWSSecurityInterceptor {
	
	/**
	 * Both the WSS 1.0 and 1.1 Security headers are declared understood, so a Security header
	 * marked mustUnderstand is not rejected before WSS4J processes it.
	 */
	public static final Set<QName> HEADERS=new HashSet<QName>();
	
	static {		
		HEADERS.add(new QName(WSConstants.WSSE_NS, WSConstants.WSSE_LN));		
		HEADERS.add(new QName(WSConstants.WSSE11_NS, WSConstants.WSSE_LN));		
	}
	
	/**
	 * With no paths, everything comes from the endpoint's WSSecurityConfig annotation. The
	 * annotation's useFilePath overrides the true passed here.
	 */
	public WSSecurityInInterceptor() {
		this(null, null, true);		
	}
	
	public WSSecurityInInterceptor(String phase, String configurationPath, String passwordPath, boolean useJndi) {
		super(phase, configurationPath, passwordPath, useJndi);		
	}
	
	private WSSecurityInInterceptor( String configurationPath, String passwordPath, boolean useJndi) {		
		super(configurationPath, passwordPath, useJndi);
	}
	
	/**
	 * 
	 * erstellt in Interceptor mit JNDI als Konfigurationsquelle
	 * 
	 * @param configurationPath	der Pfad f&uuml;r die Konfiguration
	 * @param passwordPath		der Pfad f&uuml;r die Passw&ouml;rter
	 * @return	der Interceptor 
	 */
	public static WSSecurityInInterceptor WSSecurityInInterceptorJndi(String configurationPath, String passwordPath) {
		return new WSSecurityInInterceptor( configurationPath, passwordPath, true);
	}
	
	/**
	 * 
	 * erstellt in Interceptor mit dem Dateisystem als Konfigurationsquelle
	 * 
	 * @param configurationFile	der Pfad f&uuml;r die Konfiguration
	 * @param passwordFile		der Pfad f&uuml;r die Passw&ouml;rter
	 * @return	der Interceptor 
	 */
	public static WSSecurityInInterceptor WSSecurityInInterceptorFile(String configurationFile, String passwordFile) {
		return new WSSecurityInInterceptor( configurationFile, passwordFile, false);
	}

	@Override
	public Set<QName> getUnderstoodHeaders() {
		return HEADERS;
	}

	@Override
	protected void handleSecureMessageInternal(SoapMessage message, Map<String, Object> props) throws WSSecurityException {									
		// There is no fixed user on the inbound side, so every username is looked up in the
		// password provider.
		props.put(WSHandlerConstants.PW_CALLBACK_REF, new PasswordHandler(configuration(), passwordProvider(), message));
		// BSP compliance checking stays on unless the configuration sets it to false explicitly.
		if (!configuration().booleanValueOf(WSSecurityConfig.CONFIGURATION_BSP_COMPLIANCE_CHECK_ENABLED, true)) {
			props.put(WSHandlerConstants.IS_BSP_COMPLIANT, "false");
		}
		// A new WSS4J interceptor is created for each message from these properties and is added
		// to this message's chain in the same phase.
		WSS4JInInterceptor wss4j=new WSS4JInInterceptor(props);
		wss4j.setPhase(getPhase());				
		message.getInterceptorChain().add(wss4j);										
	}

	@Override
	protected boolean loadPasswords() {
		// Verifying incoming tokens needs the stored passwords, so the password path is mandatory
		// here.
		return true;
	}

}
