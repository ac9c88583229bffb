/*
 * Tests the consumer identity provider that the LDAP factory builds for realm "token-realm" and
 * mode "E", against a local LDAPS directory loaded from consumers.ldif. Each test starts a fresh
 * directory with its own backup and observer file paths. The provider is expected to group the
 * valid credentials of each user and drop the rest. When the directory is down or a search is cut
 * short, the provider is expected to serve the encrypted backup file written by an earlier read,
 * and touching the observer file is expected to make it read the directory again.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentity;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentityProvider;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.ConnectionFactory;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.LdapCredentialsProvider;
import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.AccessCredentials;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.naming.directory.DirContext;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldif.LDIFReader;

/**
 * The provider that identityProvider=ldap builds, against the LDAPS directory of {@link LdapsTestDirectory}.
 */
public class LdapConsumerIdentityProviderFactoryTest {

	/**
	 * Key and trust stores live for the whole class, so the directory makes them once and later
	 * tests reuse them.
	 */
	@ClassRule
	public static final TemporaryFolder STORES = new TemporaryFolder();

	/**
	 * Per-test folder for the backup and observer files, so no test sees another test's backup.
	 */
	@Rule
	public final TemporaryFolder files = new TemporaryFolder();

	private LdapsTestDirectory directory;
	private KeyValueConfiguration configuration;
	private Path backup;
	private Path observed;

	@Before
	public void startDirectory() throws Exception {
		// Only paths are resolved here; neither file is created.
		backup = files.getRoot().toPath().resolve("credentials.backup");
		observed = files.getRoot().toPath().resolve("reload");
		start(config -> { });
	}

	/**
	 * Starts a directory on a free port (0) and builds the configuration from its LDAP options
	 * plus the two file paths. settings lets a test change the server configuration, for example
	 * its size limit.
	 */
	private void start(final Consumer<InMemoryDirectoryServerConfig> settings) throws Exception {
		directory = new LdapsTestDirectory(0, Paths.get("src/test/resources/consumers.ldif"), STORES.getRoot().toPath(), settings);
		final Map<String, String> options = directory.ldapOptions();
		options.put("LDAP_BackupPath", backup.toString());
		options.put("LDAP_ObserverPath", observed.toString());
		configuration = KeyValueConfiguration.backedBy(options);
	}

	@After
	public void stopDirectory() {
		directory.close();
	}

	private ConsumerIdentityProvider provider() {
		// Builds a new provider on each call, so a provider made after the directory is closed has
		// only the backup file to read.
		return LdapConsumerIdentityProviderFactory.instance().identityProviderFor("token-realm", "E", configuration);
	}

	/**
	 * Reduces consumer1's identity to passwords, roles and application id so two identities
	 * compare with one assertEquals; get throws if consumer1 is missing.
	 */
	private static List<Object> consumer1(final ConsumerIdentityProvider provider) {
		final ConsumerIdentity identity = provider.identityOf("consumer1").get();
		return List.of(identity.passwords(), identity.roles(), identity.applicationId());
	}

	@Test
	public void groupsTheValidCredentialsOfTheModeDropsTheRestAndFallsBackToTheEncryptedBackupFile() throws Exception {
		final ConsumerIdentityProvider provider = provider();
		// Two passwords are expected in one identity, with their roles united and application id
		// APP-2.
		final List<Object> expected = List.of(Set.of("secret1", "secret1-2024"), Set.of("consumer", "reader", "admin"), "APP-2");
		assertEquals(expected, consumer1(provider));
		// Each of these users is expected to have no identity, because all of its entries are
		// dropped.
		for (final String dropped : new String[] {"inactive", "ended", "production", "broken"}) {
			assertFalse(dropped, provider.identityOf(dropped).isPresent());
		}

		// With the directory shut down, the new provider can only find consumer1 in the backup the
		// first provider wrote, and a dropped user stays absent there too.
		directory.close();
		final ConsumerIdentityProvider fromBackup = provider();
		assertEquals(expected, consumer1(fromBackup));
		assertFalse(fromBackup.identityOf("ended").isPresent());
	}

	@Test
	public void findsAConsumerAddedToTheDirectoryAfterTheObserverFileIsTouched() throws Exception {
		final ConsumerIdentityProvider provider = provider();
		assertFalse(provider.identityOf("consumer2").isPresent());
		// consumer2 is added after the provider's first read, so it is expected to appear only
		// after a reload.
		directory.add(consumer2("x-at-itsv-wssec-Role: consumer"));
		// Touching the observer file asks for a reload. The loop polls up to 100 times at 100 ms
		// intervals, about 10 seconds, before the final assertion decides.
		Files.setLastModifiedTime(observed, FileTime.from(Instant.now()));
		for (int i = 0; i < 100 && !provider.identityOf("consumer2").isPresent(); i++) {
			Thread.sleep(100);
		}
		assertTrue(provider.identityOf("consumer2").isPresent());
	}

	/**
	 * Builds an active mode-E entry for consumer2 with the plain password secret2, which the
	 * directory encrypts when the entry is added; the given lines, such as a role attribute, are
	 * appended.
	 */
	private static List<Entry> consumer2(final String... roles) throws Exception {
		final List<String> lines = new ArrayList<>(List.of("dn: cn=consumer2,ou=token-realm,dc=example,dc=com", "objectClass: top",
				"x-at-itsv-wssec-UserName: consumer2", "x-at-itsv-wssec-ConsumerEncodedPassword: secret2",
				"x-at-itsv-wssec-ValidFromTS: 20200101000000.000Z", "x-at-itsv-wssec-ItMapRef: APP-7", "x-at-itsv-wssec-Mode: E",
				"x-at-itsv-wssec-Status: ACTIVE"));
		lines.addAll(List.of(roles));
		return List.of(LDIFReader.decodeEntry(lines.toArray(new String[0])));
	}

	@Test
	public void anEntryWithoutRolesGetsAnEmptyRoleSet() throws Exception {
		directory.add(consumer2());
		// An entry without a role attribute is expected to give an empty set, not null or a
		// failure.
		assertEquals(Set.of(), provider().identityOf("consumer2").get().roles());
	}

	@Test
	public void aSearchCutShortByTheSizeLimitFallsBackToTheBackupFile() throws Exception {
		// The first provider reads the full directory and writes the backup that the restricted
		// directory's provider must fall back on.
		final List<Object> expected = consumer1(provider());
		directory.close();
		// A size limit of 1 cuts the search short, so the provider is expected to answer from the
		// backup rather than from the partial results.
		start(config -> config.setMaxSizeLimit(1));
		assertEquals(expected, consumer1(provider()));
	}

	@Test
	public void eachReadClosesItsConnectionAlsoWhenTheSearchFails() throws Exception {
		// Builds the same kind of connections the factory does, then wraps each one in a proxy
		// that records close calls.
		final AccessCredentials credentials = LdapConsumerIdentityProviderFactory.accessCredentials(configuration);
		final ConnectionFactory connections = ConnectionFactory.of(configuration.requiredValueOf("LDAP_ServerUrl"), 1000, 1000, credentials);
		final List<String> closed = new ArrayList<>();
		final ConnectionFactory recording = () -> {
			final DirContext context = connections.createConnection();
			// The proxy forwards every call to the real context and unwraps
			// InvocationTargetException so callers see the context's own exception.
			return (DirContext) Proxy.newProxyInstance(DirContext.class.getClassLoader(), new Class<?>[] {DirContext.class}, (proxy, method, args) -> {
				if (method.getName().equals("close")) {
					closed.add("closed");
				}
				try {
					return method.invoke(context, args);
				} catch (final InvocationTargetException ex) {
					throw ex.getCause();
				}
			});
		};
		try (Stream<ConsumerCredentials> read = new LdapCredentialsProvider("token-realm", "E", recording, credentials, ZoneOffset.UTC)
				.consumerCredentials()) {
			// Four credentials are expected for token-realm in mode E; once the try block ends,
			// exactly one close is expected.
			assertEquals(4, read.count());
		}
		assertEquals(1, closed.size());
		// A search in a realm that does not exist fails, and its connection is expected to be
		// closed anyway, making two closes in all.
		assertThrows(RuntimeException.class,
				() -> new LdapCredentialsProvider("no-such-realm", "E", recording, credentials, ZoneOffset.UTC).consumerCredentials());
		assertEquals(2, closed.size());
	}
}
