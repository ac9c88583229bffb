package at.mimetor.security.webservice;

import java.util.Map;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.dom.handler.WSHandlerConstants;

/**
 * Client side. It sends a UsernameToken for one fixed user whose password comes from the factory
 * methods. No password store is read, so passwordProvider stays null.
 */
public final class WSSecurityOutInterceptor extends AbstractWSSecurityInterceptor {
		
	private final String password;
	private final String username;
	
	private WSSecurityOutInterceptor(String configurationPath, boolean useJndi, String username, String password) {
		super(configurationPath, null, useJndi);		
		this.username=username;
		this.password=password;		
	}
	
	/**
	 * 
	 * erstellt in Interceptor mit JNDI als Konfigurationsquelle
	 * 
	 * @param 	username	der Benutzername f&uuml;r den Clienten
	 * @param 	password	das Passwort, welches f&uuml;r den
	 * 					Clienten verwendet werden soll
	 * @return	der Interceptor 
	 */
	public static WSSecurityOutInterceptor WSSecurityOutInterceptorJndi(String username, String password) {		
		return WSSecurityOutInterceptorJndi(WSSecurityConfig.DEFAULT_CONFIGURATION_JNDI, username, password);
	}
	
	/**
	 * 
	 * erstellt in Interceptor mit JNDI als Konfigurationsquelle
	 * 
	 * @param configurationPath	der Pfad f&uuml;r die Konfiguration
	 * @param 	username	der Benutzername f&uuml;r den Clienten
	 * @param 	password	das Passwort, welches f&uuml;r den
	 * 					Clienten verwendet werden soll
	 * @return	der Interceptor 
	 */
	public static WSSecurityOutInterceptor WSSecurityOutInterceptorJndi(String configurationPath, String username, String password) {		
		return new WSSecurityOutInterceptor( configurationPath, true, username, password);
	}
	
	/**
	 * 
	 * erstellt in Interceptor mit dem Dateisystem als Konfigurationsquelle
	 * 
	 * @param 	username	der Benutzername f&uuml;r den Clienten
	 * @param 	password	das Passwort, welches f&uuml;r den
	 * 					Clienten verwendet werden soll
	 * @return	der Interceptor 
	 */
	public static WSSecurityOutInterceptor WSSecurityOutInterceptorFile(String username, String password) {		
		return WSSecurityOutInterceptorFile(WSSecurityConfig.DEFAULT_CONFIGURATION_FILE, username, password);
	}
	
	
	
	/**
	 * 
	 * erstellt in Interceptor mit dem Dateisystem als Konfigurationsquelle
	 * 
	 * @param configurationFile	der Pfad f&uuml;r die Konfiguration
	 * @param 	username	der Benutzername f&uuml;r den Clienten
	 * @param 	password	das Passwort, welches f&uuml;r den
	 * 					Clienten verwendet werden soll
	 * @return	der Interceptor 
	 */
	public static WSSecurityOutInterceptor WSSecurityOutInterceptorFile(String configurationFile, String username, String password) {		
		return new WSSecurityOutInterceptor( configurationFile, false, username, password);
	}
	
	/**
	 * 
	 * erzeugt einen neurun Out-Interceptor f&uuml;r die Anf&uuml;hrung
	 * eines Clients beim Aufruf eines Web-Services
	 * 
	 * @param 	phase 				die Phase, wo der Interceptor ablaufen soll
	 * @param 	configurationPath	der Pfad zur Konfiguration
	 * @param 	useJndi				JNDI verwenden?
	 * @param 	username			der Benutzername f&uuml;r den Clienten
	 * @param 	password			das Passwort, welches f&uuml;r den
	 * 								Clienten verwendet werden soll
	 */
	public WSSecurityOutInterceptor(String phase, String configurationPath, boolean useJndi, String username, String password) {
		// A null password path is accepted because loadPasswords returns false.
		super(phase, configurationPath, null, useJndi);		
		this.username=username;
		this.password=password;		
	}
	
	@Override
	protected void handleSecureMessageInternal(SoapMessage message, Map<String, Object> outProps) throws WSSecurityException {
		// "user" is the name written into the token. PasswordHandler answers the callback for
		// exactly this name with the given password, or with the HMAC token derived from it.
		outProps.put(WSHandlerConstants.USER, username);
		outProps.put(WSHandlerConstants.PW_CALLBACK_REF, new PasswordHandler(configuration(), passwordProvider(), message, username, password));
		// A new WSS4J interceptor is created for each message, runs in this interceptor's phase
		// and is added to this message's chain.
		WSS4JOutInterceptor wss4j=new WSS4JOutInterceptor(outProps);
		wss4j.setPhase(getPhase());						
		message.getInterceptorChain().add(wss4j);												
	}

	@Override
	protected boolean loadPasswords() {
		// The password comes from the constructor, so no password path is needed.
		return false;
	}

}
