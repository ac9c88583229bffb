package at.mimetor.security.webservice;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;

import org.w3c.dom.Document;

/**
 * Derives the value put into the password callback in place of the plain password. PasswordHandler
 * creates a new instance for each call.
 */
public interface PasswordTokenCreator {

	/**
	 * 
	 * Erstellt einen Tokenwert zu Verschl&uuml;sselung des Nachrichteninhaltes f&uuml;r WS-Security
	 * 
	 * @param 	xmlDocument	das XML-Dokument, welches die Nachricht enth&auml;lt
	 * @param 	configuration 	das Objekt, mit dem nach Konfigurationen und Parametern gesucht werden kann
	 * @param 	password	das Passwort, welches f&uuml;r den TOken verwendet wird
	 * @return 	der Tokenwert f&uuml;r WS-Security Verschl&uuml;sselung
	 * @throws 	WSSecurityException kann geworfen werden, 
	 * 			wenn Daten fehlen verwendet f&uuml;r die Web-Service - Kommunikation 
	 */
	public String createPasswordToken(Document xmlDocument,KeyValueConfiguration configuration, String password) throws WSSecurityException;

}
