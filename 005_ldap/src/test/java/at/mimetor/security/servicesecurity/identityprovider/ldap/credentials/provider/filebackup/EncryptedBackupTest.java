/*
 * Tests the RSA binary cipher, chained with Base64, and the file backup wrapped around a
 * credentials source. A successful read is passed through and written encrypted to the backup
 * file. When the source throws, the credentials last stored are served instead. One 2048-bit RSA
 * key pair is made for the whole class.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.filebackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentialsProvider;
import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.binarycipher.BinaryCipher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptedBackupTest {

	/**
	 * Shared by both tests; built from the class's key pair, so it can both encrypt and decrypt.
	 */
	private static BinaryCipher rsa;

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void makeKeys() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair keys = generator.generateKeyPair();
		rsa = BinaryCipher.rsa(keys.getPrivate(), keys.getPublic());
	}

	@Test
	public void rsaThenBase64RoundTripsTextLongerThanOneRsaBlock() {
		final byte[] text = "0123456789".repeat(25).getBytes(StandardCharsets.UTF_8);
		// andThen applies RSA first and Base64 to its output when encrypting, which is why the
		// assertion decodes Base64 to count the RSA bytes.
		final BinaryCipher cipher = rsa.andThen(BinaryCipher.base64());
		final byte[] encrypted = cipher.encrypt(text);
		// Base64 text of three RSA blocks of 256 bytes
		assertEquals(3 * 256, Base64.getDecoder().decode(encrypted).length);
		// Decrypt undoes both steps in reverse order and is expected to give back the original
		// bytes.
		assertArrayEquals(text, cipher.decrypt(encrypted));
	}

	@Test
	public void theBackupFileHoldsTheLastReadEncryptedAndIsServedWhenTheDelegateFails() throws Exception {
		final Path file = folder.getRoot().toPath().resolve("credentials.backup");
		// Covers an end instant and a missing one, an inactive status, another mode, a timestamp
		// with milliseconds and an empty role set, so the backup format has to round-trip each of
		// them.
		final List<ConsumerCredentials> credentials = List.of(
				new ConsumerCredentials("consumer1", "secret1", Instant.parse("2020-01-01T00:00:00.123Z"), null, "APP-1", "E",
						ConsumerCredentials.Status.ACTIVE, Set.of("reader", "writer")),
				new ConsumerCredentials("consumer2", "secret2", Instant.parse("2020-01-01T00:00:00Z"),
						Instant.parse("2021-01-01T00:00:00Z"), "APP-2", "P", ConsumerCredentials.Status.INACTIVE, Set.of("reader")),
				new ConsumerCredentials("consumer3", "secret3", Instant.parse("2020-01-01T00:00:00Z"), null, "APP-3", "E",
						ConsumerCredentials.Status.ACTIVE, Set.of()));
		final AtomicBoolean down = new AtomicBoolean();
		// The delegate checks the flag on every call, so the same provider can be switched from
		// working to failing.
		final ConsumerCredentialsProvider backup = FileBackupCredentialsProvider.of(() -> {
			if (down.get()) {
				throw new IllegalStateException("directory down");
			}
			return credentials.stream();
		}, file, rsa);

		assertEquals(credentials, backup.consumerCredentials().collect(Collectors.toList()));
		// ISO-8859-1 maps each byte to one char, so the search sees the raw file contents.
		final String stored = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
		// Neither a username nor a password may appear in plain text in the file.
		assertFalse(stored.contains("consumer1") || stored.contains("secret1"));
		down.set(true);
		// With the delegate throwing, the provider is expected to return the same list from the
		// file instead of the exception.
		assertEquals(credentials, backup.consumerCredentials().collect(Collectors.toList()));
	}
}
