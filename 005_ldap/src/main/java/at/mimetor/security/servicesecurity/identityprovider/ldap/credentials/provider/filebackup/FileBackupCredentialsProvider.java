package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.filebackup;

import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentialsProvider;
import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.binarycipher.BinaryCipher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mirrors every successful delegate read into a file. When the delegate throws a RuntimeException,
 * the last written file is served instead.
 */
public final class FileBackupCredentialsProvider implements ConsumerCredentialsProvider {
	private static final Logger LOG = LoggerFactory.getLogger(FileBackupCredentialsProvider.class);
	private final Path filePath;
	private final ConsumerCredentialsProvider delegate;
	private final CredentialsSerializer serializer;

	private FileBackupCredentialsProvider(ConsumerCredentialsProvider delegate, Path filePath, CredentialsSerializer serializer) {
		this.delegate = delegate;
		this.filePath = filePath;
		this.serializer = serializer;
	}

	/**
	 * Creates a {@link ConsumerCredentialsProvider} which writes all read {@link ConsumerCredentials} to the given file, encrypted with the given
	 * <tt>cipher</tt>. If the delegate cannot be queried, the file is read instead. The decryption uses the same <tt>cipher</tt>.
	 *
	 * @param delegate is the {@link ConsumerCredentialsProvider} to delegate all requests to in the first place.
	 * @param filePath is the path to the file to write and read to and from.
	 * @param cipher   the {@link BinaryCipher} to encrypt and decrypt the bytes stored in the file.
	 * @return A {@link ConsumerCredentialsProvider} wrapping the <tt>delegate</tt> and storing the credentials in the given <tt>file</tt>.
	 */
	public static ConsumerCredentialsProvider of(ConsumerCredentialsProvider delegate, Path filePath, BinaryCipher cipher) {
		Objects.requireNonNull(delegate, "delegate");
		Objects.requireNonNull(filePath, "filePath");
		Objects.requireNonNull(cipher, "cipher");

		return new FileBackupCredentialsProvider(
			delegate,
			filePath.toAbsolutePath(),
			new CipheringSerializer(JaxbCredentialsSerializer.INSTANCE, cipher)
		);
	}

	@Override
	public Stream<ConsumerCredentials> consumerCredentials() {
		try {
			// The delegate's stream is closed by try-with-resources, so it is collected into a
			// list first and a new stream over that list is returned.
			try (Stream<ConsumerCredentials> credentials = delegate.consumerCredentials()) {
				final List<ConsumerCredentials> collected = credentials.collect(Collectors.toList());
				// writeToFile only logs its own failures. A failed write therefore never triggers
				// the file fallback, and the delegate's result is still returned.
				writeToFile(collected);
				return collected.stream();
			}
		} catch (RuntimeException ex) {
			LOG.warn("Could not load credentials from delegate. Falling back to file " + filePath, ex);
			return readFromFile();
		}
	}

	private Stream<ConsumerCredentials> readFromFile() {
		LOG.info("Loading credentials from file {}", filePath);
		try {
			// A missing file and any read, decrypt or parse error all become
			// IllegalStateException. If both sources fail, the caller gets an exception rather
			// than an empty stream.
			return serializer.deserialize(Files.readAllBytes(filePath)).stream();
		} catch (IOException | RuntimeException ex) {
			throw new IllegalStateException("Error reading backup file " + filePath, ex);
		}
	}

	private void writeToFile(List<ConsumerCredentials> credentials) {
		LOG.info("Writing credentials to file {}", filePath);
		try {
			// With no open options the file is created or truncated, so each write replaces the
			// whole previous backup.
			Files.write(filePath, serializer.serialize(credentials));
		} catch (IOException | RuntimeException ex) {
			LOG.error("Could not write credentials to file " + filePath, ex);
		}
	}

	/**
	 * Converts the complete credentials list to and from the file's bytes. Failures can only
	 * surface as unchecked exceptions.
	 */
	interface CredentialsSerializer {
		byte[] serialize(List<ConsumerCredentials> credentials);

		List<ConsumerCredentials> deserialize(byte[] serializedCredentials);
	}
}
