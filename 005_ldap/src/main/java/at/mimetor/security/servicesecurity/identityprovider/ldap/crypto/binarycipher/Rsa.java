/*
 * Encrypts with the public key and decrypts with the private key, splitting the input into
 * fixed-size chunks, running each chunk through a PKCS#1 RSA cipher and concatenating the outputs.
 * Checked crypto exceptions become CipherException.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.binarycipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

final class Rsa implements BinaryCipher {
	
	private final Key privateKey;
	private final Key publicKey;

	Rsa(PrivateKey privateKey, PublicKey publicKey) {
		this.privateKey = Objects.requireNonNull(privateKey, "privateKey");
		this.publicKey = Objects.requireNonNull(publicKey, "publicKey");
	}

	@Override
	public byte[] encrypt(byte[] input) {
		return this.blockCipher(input, Cipher.ENCRYPT_MODE, this.publicKey);
	}

	@Override
	public byte[] decrypt(byte[] input) {
		return this.blockCipher(input, Cipher.DECRYPT_MODE, this.privateKey);
	}

	public byte[] blockCipher(byte[] input, int mode, Key key) {

		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, key);

			// Maximale Blockgroesse muss an Schlusselgroesse angepasst werden
			int length = (mode == Cipher.ENCRYPT_MODE) ? 100 : 256;

			byte[] result = new byte[0];

			// For example, encrypting 250 bytes gives chunks of 100, 100 and 50 bytes. Empty input
			// skips the loop and returns an empty array.
			for (int cursor = 0; cursor < input.length; cursor += length) {
				int newcursor = cursor + length;

				// remaining block
				if (newcursor > input.length) {
					newcursor = input.length;
				}

				byte[] buffer = new byte[newcursor - cursor];
				System.arraycopy(input, cursor, buffer, 0, newcursor - cursor);

				// Each doFinal call resets the cipher, so the same instance serves every chunk.
				result = this.append(result, cipher.doFinal(buffer));
			}
			return result;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException ex) {
			throw new CipherException(
					"Error on " + ((mode == Cipher.ENCRYPT_MODE) ? "encrypting" : "decrypting") + " with RSA-alogrithm",
					ex);
		}
	}

	/**
	 * Builds a new array that holds the prefix followed by the suffix and leaves both inputs
	 * unchanged.
	 */
	private byte[] append(byte[] prefix, byte[] suffix) {
		byte[] result = new byte[prefix.length + suffix.length];
		System.arraycopy(prefix, 0, result, 0, prefix.length);
		System.arraycopy(suffix, 0, result, prefix.length, suffix.length);
		return result;
	}

}
