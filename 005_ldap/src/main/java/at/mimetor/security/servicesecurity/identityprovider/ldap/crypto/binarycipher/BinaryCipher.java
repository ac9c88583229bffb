/*
 * Defines a two-way byte transformation whose instances can be chained with andThen, so encryption
 * runs the steps in order and decryption undoes them in reverse. The factories return a shared
 * Base64 instance or a new RSA instance, and failures surface as the unchecked CipherException.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.binarycipher;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;

public interface BinaryCipher {
		
	byte[] encrypt(byte[] bytesToEncrypt);
	
	byte[] decrypt(byte[] bytesToDecrypt);
	
	/**
	 * For example, rsa(...).andThen(base64()) encrypts with RSA and then passes the result to the
	 * Base64 step.
	 */
	default BinaryCipher andThen(BinaryCipher after) {
		Objects.requireNonNull(after, "after");
		return new CompositeCipher(this, after);
	}
	
	static BinaryCipher base64() {
		return Base64Cipher.INSTANCE;
	}
	
	static BinaryCipher rsa(PrivateKey privateKey, PublicKey publicKey) {
		return new Rsa(
				Objects.requireNonNull(privateKey, "privateKey"), 
				Objects.requireNonNull(publicKey, "publicKey"));
	}
	
	public static final class CipherException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public CipherException(String message, Throwable cause) {
			super(message,cause);
		}
		
	}

}
