/*
 * Adds encryption around another credentials serializer: serialize has the delegate build the
 * bytes and then encrypts them, while deserialize decrypts first and passes the plain bytes to the
 * delegate. Stored data therefore reads back only through a cipher whose decrypt undoes that
 * encrypt.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.filebackup;

import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;
import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.binarycipher.BinaryCipher;

import java.util.List;
import java.util.Objects;

final class CipheringSerializer implements FileBackupCredentialsProvider.CredentialsSerializer {
	private final FileBackupCredentialsProvider.CredentialsSerializer delegate;
	private final BinaryCipher cipherStrategy;

	/**
	 * Both parts are checked here, so a missing one fails when the serializer is built rather than
	 * on the first backup.
	 */
	CipheringSerializer(FileBackupCredentialsProvider.CredentialsSerializer delegate, BinaryCipher cipherStrategy) {
		Objects.requireNonNull(delegate, "delegate");
		Objects.requireNonNull(cipherStrategy, "cipherStrategy");
		this.delegate = delegate;
		this.cipherStrategy = cipherStrategy;
	}

	@Override
	public byte[] serialize(List<ConsumerCredentials> credentials) {
		byte[] serializedBytes = delegate.serialize(credentials);
		return cipherStrategy.encrypt(serializedBytes);
	}

	@Override
	public List<ConsumerCredentials> deserialize(byte[] serializedCredentials) {
		byte[] decryptedBytes = cipherStrategy.decrypt(serializedCredentials);
		return delegate.deserialize(decryptedBytes);
	}
}
