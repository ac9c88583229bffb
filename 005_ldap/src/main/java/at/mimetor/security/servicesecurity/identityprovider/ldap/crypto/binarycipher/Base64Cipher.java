/*
 * Single-instance BinaryCipher whose encrypt and decrypt are plain Base64 encoding and decoding
 * with the JDK's basic encoder and decoder.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.binarycipher;

import java.util.Base64;

enum Base64Cipher implements BinaryCipher {

	INSTANCE;

	@Override
	public byte[] encrypt(byte[] bytesToEncrypt) {
		return Base64.getEncoder().encode(bytesToEncrypt);
	}

	@Override
	public byte[] decrypt(byte[] bytesToDecrypt) {
		return Base64.getDecoder().decode(bytesToDecrypt);
	}

}
