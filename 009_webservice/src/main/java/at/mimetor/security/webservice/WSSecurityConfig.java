package at.mimetor.security.webservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on the endpoint implementation class and read at runtime when the interceptor was built
 * without a configuration path. The key constants name entries in that configuration.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface WSSecurityConfig {
	
	/** konfiguriert, ob das Sicherheitssystem verwendet werden soll */
	public static final String CONFIGURATION_SECURITY_ENABLED="SECURITY_ENABLED";
	
	/** konfiguriert, ob der Zeitstempel Verwendung finden soll */
	public static final String CONFIGURATION_TIMESTAMP_ENABLED="TIMESTAMP_ENABLED";
	
	/** konfiguriert, ob die Signatur verwendet werden soll */
	public static final String CONFIGURATION_SIGNATURE_ENABLED="SIGNATURE_ENABLED";
	
	/** 
	 * konfiguriert die Teilbereiche, welche signiert 
	 * werden sollen
	 */	
	public static final String CONFIGURATION_SIGNATURE_PARTS="SIGNATURE_PARTS";
	
	/** konfiguriert die Lebensdauer des Sicherheitsnachrichtenkopfes in Sekunden */
	public static final String CONFIGURATION_TIME_TO_LIVE_SECONDS="TIME_TO_LIVE_SECONDS";
	
	/** konfiguriert ob der BSP Compliance check durchgef&uuml;hrt wird */ 
	public static final String CONFIGURATION_BSP_COMPLIANCE_CHECK_ENABLED="BSP_COMPLIANCE_CHECK_ENABLED";
	
	public static final String DEFAULT_CONFIGURATION_FILE="/sv/webservices/configuration.properties";
	// With JNDI, keys are looked up under
	// "java:global/at/mimetor/security/webservices/configurations/".
	public static final String DEFAULT_CONFIGURATION_JNDI="at/mimetor/security/webservices/configurations";
	public static final String JNDI_PREFIX="java:global/";
	
		
	public boolean useFilePath() default false;
	
	public String configurationPath() default DEFAULT_CONFIGURATION_JNDI;
	
	// This has no default, so every annotation must name it. Inbound it is required whenever
	// security is enabled.
	public String passwordPath(); 
}
