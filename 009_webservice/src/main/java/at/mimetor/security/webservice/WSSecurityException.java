/*
 * Checked exception for configuration, lookup and token failures; the interceptors turn it into a
 * SoapFault.
 */
package at.mimetor.security.webservice;

public class WSSecurityException extends Exception {
	
	private static final long serialVersionUID = 2426965305847999743L;

	public WSSecurityException(String message) {
		super(message);
	}

	public WSSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

}
