/*
 * Answers WSS4J password callbacks for one SOAP message. handle takes the first callback,
 * findPassword resolves its identifier either from the username and password fixed at construction
 * or from the password provider, and constructMessagePassword returns either that plain password
 * or, when signatures are enabled in the configuration, a Base64 HMAC token computed over parts of
 * the message's SOAP part and keyed with that password.
 */
package at.mimetor.security.webservice;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.security.servicesecurity.passwordprovider.PasswordProvider;

import java.io.IOException;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.soap.SOAPMessage;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.w3c.dom.Document;

/**
 * 
 * class holding logic for finding password associated
 * with a certain username
 *
 */
public class PasswordHandler implements CallbackHandler {

	private final KeyValueConfiguration configuration;
	private final PasswordProvider passwordProvider;
	private final SoapMessage message;
	private final String username;
	private final String password;
	
	/**
	 * No fixed pair is set here, so every identifier is looked up through the password provider.
	 */
	public PasswordHandler(KeyValueConfiguration configuration, PasswordProvider passwordProvider, SoapMessage message) {
		this.configuration=configuration;
		this.passwordProvider=passwordProvider;
		this.message = message;		
		this.username=null;
		this.password=null;				
	}
	
	/**
	 * An identifier equal to username gets password directly, without asking the provider.
	 */
	public PasswordHandler(KeyValueConfiguration configuration, PasswordProvider passwordProvider, SoapMessage message, String username, String password) {
		this.configuration=configuration;
		this.passwordProvider=passwordProvider;
		this.message = message;		
		this.username=username;
		this.password=password;				
	}
		
	@Override
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		// Only the first callback is examined; any further callbacks in the array are left
		// untouched.
		if (callbacks[0] instanceof WSPasswordCallback) {
            WSPasswordCallback pc = (WSPasswordCallback) callbacks[0];
            String plainPassword = findPassword(pc.getIdentifier());
            // When no password is found, the callback is returned without a password set.
            if (plainPassword != null) {
                try {
					pc.setPassword(constructMessagePassword(plainPassword));
				} catch (WSSecurityException e) {					
					// handle may only throw IOException or UnsupportedCallbackException, so the
					// token failure is wrapped.
					throw new IOException("Error on creating password token for user "+pc.getIdentifier(), e);
				}
            }
        } else {
            throw new UnsupportedCallbackException(callbacks[0]);
        }
	}

	/**
	 * Exactly one provider password is returned; a set such as {"a","b"} raises
	 * IllegalArgumentException, and an empty set gives null.
	 */
	private String findPassword(String username) {
		if (this.username!=null && this.username.equals(username)) {
			return password;
		}		
		Set<String> passwords=passwordProvider.passwordsFor(username);
		if (passwords.size()==1) {
			return passwords.iterator().next();
		} else if (passwords.size()>1) {
			throw new IllegalArgumentException("Mehrere Passwoerter nicht zulaessig! Benutzer: "+username);
		}		
		return null;
	}
	
	private String constructMessagePassword(String userPassword) throws WSSecurityException {						
		// The SAAJ SOAP part serves as the DOM document whose configured elements get signed.
		SOAPMessage saaj=message.getContent(SOAPMessage.class);
		Document doc=saaj.getSOAPPart();		
		if (isSignatureEnabled()) {
			PasswordTokenCreator creator=new XMLSignatureHMACSha1();		
			return creator.createPasswordToken(doc, configuration, userPassword);
		} else {
			return userPassword;
		}
	}
	
	/**
	 * 
	 * gibt zur&uuml;ck, ob die Signtur verwendet werden soll
	 * @return <code>true</code>, wenn die Signtur verwendet werden soll, wenn nicht, <code>false</code> 
	 */
	private boolean isSignatureEnabled() {
		// A missing key defaults to false, so the plain password is used.
		return configuration.booleanValueOf(WSSecurityConfig.CONFIGURATION_SIGNATURE_ENABLED, false);
	}

}
