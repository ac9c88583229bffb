package at.mimetor.security.webservice;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.config.keyvalue.KeyValueConfigurationBuilder;
import at.mimetor.security.servicesecurity.passwordprovider.PasswordProvider;
import at.mimetor.security.servicesecurity.passwordprovider.PasswordProviderBuilder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.SoapVersion;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.service.Service;
import org.apache.wss4j.dom.handler.WSHandlerConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the CXF SOAP interceptors that set up WS-Security for each message. The configuration
 * is read lazily on the first message because the endpoint class, whose annotation may supply the
 * paths, is only known from the message exchange.
 */
public abstract class AbstractWSSecurityInterceptor extends AbstractSoapInterceptor {
	protected static final Logger LOG = LoggerFactory.getLogger(AbstractWSSecurityInterceptor.class);
	private boolean useJndi=true;
	private String configurationPath;
	private String passwordPath;	
	private volatile KeyValueConfiguration configuration;
	private PasswordProvider passwordProvider;
		
	/**
	 * With no paths given, the paths and the JNDI flag are taken from the WSSecurityConfig
	 * annotation on the endpoint class when the first message arrives.
	 */
	AbstractWSSecurityInterceptor() {
		this(null, null);
	}
	
	/**
	 * 
	 * gibt das Objekt zur&uuml;ck, mit dem nach Parametern gesucht werden kann
	 * @return das Objekt, mit dem nach Parametern gesucht werden kann 
	 */
	protected KeyValueConfiguration configuration() {
		return configuration;
	}
	
	/**
	 * gibt das Objekt zur&uuml;ck, mit dem nach Passw&ouml;rtern gesucht werden kann
	 * 
	 * @return	das Objekt, mit dem nach Passw&ouml;rtern gesucht werden kann
	 */
	protected PasswordProvider passwordProvider() {
		return passwordProvider;
	}
	
	AbstractWSSecurityInterceptor(String configurationPath, String passwordPath) {		
		this(configurationPath, passwordPath, true);
	}
	
	AbstractWSSecurityInterceptor(String configurationPath, String passwordPath, boolean useJndi) {		
		// The default phase is "pre-protocol". The WSS4J interceptor added for each message is
		// given the same phase.
		this(Phase.PRE_PROTOCOL, configurationPath, passwordPath, useJndi);
	}
	
	AbstractWSSecurityInterceptor(String phase, String configurationPath, String passwordPath, boolean useJndi) {
		super(phase);
		this.configurationPath=configurationPath;
		this.passwordPath=passwordPath;						
		this.useJndi=useJndi;		
	}
	
	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		SoapVersion version=message.getVersion();
		try {
			// This check takes no lock. loadConfiguration repeats it under the lock, so only one
			// thread loads the configuration.
			if (this.configuration==null) {
				loadConfiguration(message);
			}
			if (isSecurityEnabled(configuration)) { 
				Map<String, Object> outProps=new HashMap<String, Object>();														
				// The action is "Timestamp UsernameToken" when timestamps are enabled (the default
				// when the key is absent), otherwise just "UsernameToken".
				StringBuilder action=new StringBuilder();
				if (isTimestampEnabled()) {
					action.append(WSHandlerConstants.TIMESTAMP).append(' ');
				}
				action.append(WSHandlerConstants.USERNAME_TOKEN);
				outProps.put(WSHandlerConstants.ACTION, action.toString());
				// timeToLive is passed to WSS4J only when TIME_TO_LIVE_SECONDS is configured, and
				// it is passed as the configured string. Strict timestamp checking is switched on
				// only in that case.
				if (getTimeToLiveSeconds()!=null) {
					outProps.put(WSHandlerConstants.TTL_TIMESTAMP, getTimeToLiveSeconds());
					outProps.put(WSHandlerConstants.TIMESTAMP_STRICT, Boolean.TRUE.toString());
				}
				handleSecureMessageInternal(message, outProps);
			}
		} catch (WSSecurityException e) {
			// The checked exception becomes a SOAP fault with the sender fault code of this
			// message's SOAP version.
			throw new SoapFault("Error on intercepting webservice for security issues ", e, version.getSender());
		}
	}

	/**
	 * Implementations add their own entries to props and register a WSS4J interceptor on the
	 * message's chain.
	 */
	protected abstract void handleSecureMessageInternal(SoapMessage message, Map<String, Object> props) throws WSSecurityException;

	/**
	 * Decides whether a password provider is built from the password path. Inbound returns true,
	 * outbound returns false.
	 */
	protected abstract boolean loadPasswords();

	/**
	 * Returns the first WSSecurityConfig annotation on the class, or null if there is none.
	 */
	private WSSecurityConfig getWSSecurityConfig(Class<?> serviceImplementation) {
		for (Annotation annotation: serviceImplementation.getAnnotations()) {
			if (annotation instanceof WSSecurityConfig) {
				return (WSSecurityConfig) annotation;
			}
		}
		return null;
	}
	
	/**
	 * 
	 * gibt zur&uuml;ck, ob die Sicherheit aktiviert ist
	 * @return <code>true</code>, Sicherheit aktiviert, wenn nicht, <code>false</code>
	 */
	private static boolean isSecurityEnabled(KeyValueConfiguration configuration) {
		return configuration.booleanValueOf(WSSecurityConfig.CONFIGURATION_SECURITY_ENABLED, true);
	}
	
	/**
	 * 
	 * gibt zur&uuml;ck, ob der Timestamp verwendet werden soll
	 * @return Timestamp verwenden? <code>true</code>, Timestamp soll verwendet werden, wenn nicht, <code>false</code>
	 */
	private boolean isTimestampEnabled() {
		return configuration.booleanValueOf(WSSecurityConfig.CONFIGURATION_TIMESTAMP_ENABLED, true);
	}
	
	/**
	 * 
	 * gibt die Time to live in Sekunden zur&uuml;ck
	 * @return Time to live in Sekunden
	 */
	private String getTimeToLiveSeconds() {
		return configuration.valueOf(WSSecurityConfig.CONFIGURATION_TIME_TO_LIVE_SECONDS, null);
	}
	
	/**
	 * 
	 * l&auml;dt die Konfigurationen f&uuml;r den Webservice
	 * 
	 * @param	message die mitgelieferte SOAP-Message im Betrachtungsfokus
	 * @throws	WSSecurityException kann geworfen werden, wenn 
	 * 			Probleme dabei auftreten sollen, die Konfiguration 
	 * 			zu ermitteln
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private synchronized void loadConfiguration(SoapMessage message) throws WSSecurityException {
		// Another thread may have finished loading while this one waited for the lock.
		if (configuration!=null) {
			return;
		}		
		LOG.info("Start: Reading configurations for Webservice ");
		// The endpoint implementation class is read from the Service stored in the exchange.
		Class serviceImplementation=(Class) message.getExchange().get(Service.class).get("endpoint.class");
		String loggingPart="for Webservice of Class "+serviceImplementation.getSimpleName();		
		LOG.info("Reading configurations "+loggingPart);
		// Paths given to the constructor take precedence. Only when configurationPath is null are
		// the configuration path, the password path and the JNDI flag all taken from the
		// annotation. This overwrites the constructor's passwordPath and useJndi.
		if (configurationPath==null) {					
			WSSecurityConfig config = getWSSecurityConfig(serviceImplementation);
			if (config==null) {
				LOG.error("Wrong configuration for Webservice-Security : Configuration missing "+loggingPart);
				throw new WSSecurityException("Missing configuration for Webservice-Security on server side");
			}
			configurationPath=config.configurationPath();		
			passwordPath=config.passwordPath();
			// useFilePath=true means a properties resource is read instead of JNDI.
			useJndi=!config.useFilePath();						
		}
		LOG.info("Using configuration-path "+configurationPath+" "+loggingPart);		
		// It is assigned last: the unlocked check in handleMessage must not see it before the
		// password provider, and when the password step below throws, the next message loads again.
		KeyValueConfiguration loaded = createConfiguration(configurationPath);
		// When security is disabled or the subclass needs no passwords, passwordProvider stays
		// null.
		if (isSecurityEnabled(loaded) && loadPasswords()){										
			if (passwordPath==null) {									
				LOG.error("No password path configured for Webservice-Security "+loggingPart);
				throw new WSSecurityException("Wrong configuration for Webservice-Security on server side - password configuration is missing");
			}			
			LOG.info("Using password-path "+passwordPath+" "+loggingPart);
			passwordProvider=PasswordProviderBuilder.fromKeyValueConfiguration(createConfiguration(passwordPath), null).build();
		}		
		configuration = loaded;
	}

	/**
	 * With JNDI, keys are looked up under "java:global/" + path + "/", for example
	 * "java:global/at/mimetor/security/webservices/configurations/". Otherwise path names a JBoss
	 * properties resource. Builder failures are wrapped in WSSecurityException.
	 */
	private KeyValueConfiguration createConfiguration(String path) throws WSSecurityException {
		try {
			return (
				useJndi ? KeyValueConfigurationBuilder.fromJndi()
				.withCheckedPrefix( WSSecurityConfig.JNDI_PREFIX+path+'/').build() : KeyValueConfigurationBuilder.fromJBossPropertiesResource(path).build()
			);
		} catch (IllegalArgumentException ex ) {
			throw new WSSecurityException("Error on loading configuration", ex); 
		} catch (NamingException ex) {
			throw new WSSecurityException("Error on initializing WS-security configuration. Couldn't create JNDI-Context.", ex);
		} catch (IOException ex) {
			throw new WSSecurityException("Error on loading configuration from file "+path, ex);
		}
	}

}
