/*
 * Joins two ciphers, as built by andThen, so that they act as a single step.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.binarycipher;

final class CompositeCipher implements BinaryCipher {
	
	private final BinaryCipher before;
	private final BinaryCipher after;
	
	CompositeCipher(BinaryCipher before, BinaryCipher after) {
		this.before = before;
		this.after = after;
	}

	@Override
	public byte[] encrypt(byte[] bytesToEncrypt) {
		return this.after.encrypt(this.before.encrypt(bytesToEncrypt));
	}

	@Override
	public byte[] decrypt(byte[] bytesToDecrypt) {
		// The order is reversed because the after cipher's output is the outermost layer and must
		// be removed first.
		return this.before.decrypt(this.after.decrypt(bytesToDecrypt));
	}

}
