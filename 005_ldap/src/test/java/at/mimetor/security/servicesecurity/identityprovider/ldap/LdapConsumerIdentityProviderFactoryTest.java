package at.mimetor.security.servicesecurity.identityprovider.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentity;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentityProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldif.LDIFReader;

/**
 * The provider that identityProvider=ldap builds, against the LDAPS directory of {@link LdapsTestDirectory}.
 */
public class LdapConsumerIdentityProviderFactoryTest {

	@ClassRule
	public static final TemporaryFolder STORES = new TemporaryFolder();

	@Rule
	public final TemporaryFolder files = new TemporaryFolder();

	private LdapsTestDirectory directory;
	private KeyValueConfiguration configuration;
	private Path backup;
	private Path observed;

	@Before
	public void startDirectory() throws Exception {
		directory = new LdapsTestDirectory(0, Paths.get("src/test/resources/consumers.ldif"), STORES.getRoot().toPath());
		backup = files.getRoot().toPath().resolve("credentials.backup");
		observed = files.getRoot().toPath().resolve("reload");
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
		return LdapConsumerIdentityProviderFactory.instance().identityProviderFor("token-realm", "E", configuration);
	}

	private static List<Object> consumer1(final ConsumerIdentityProvider provider) {
		final ConsumerIdentity identity = provider.identityOf("consumer1").get();
		return List.of(identity.passwords(), identity.roles(), identity.applicationId());
	}

	@Test
	public void groupsTheValidCredentialsOfTheModeDropsTheRestAndFallsBackToTheEncryptedBackupFile() throws Exception {
		final ConsumerIdentityProvider provider = provider();
		final List<Object> expected = List.of(Set.of("secret1", "secret1-2024"), Set.of("consumer", "reader", "admin"), "APP-2");
		assertEquals(expected, consumer1(provider));
		for (final String dropped : new String[] {"inactive", "ended", "production", "broken"}) {
			assertFalse(dropped, provider.identityOf(dropped).isPresent());
		}

		directory.close();
		final ConsumerIdentityProvider fromBackup = provider();
		assertEquals(expected, consumer1(fromBackup));
		assertFalse(fromBackup.identityOf("ended").isPresent());
	}

	@Test
	public void findsAConsumerAddedToTheDirectoryAfterTheObserverFileIsTouched() throws Exception {
		final ConsumerIdentityProvider provider = provider();
		assertFalse(provider.identityOf("consumer2").isPresent());
		directory.add(List.of(LDIFReader.decodeEntry("dn: cn=consumer2,ou=token-realm,dc=example,dc=com", "objectClass: top",
				"x-at-itsv-wssec-UserName: consumer2", "x-at-itsv-wssec-ConsumerEncodedPassword: secret2",
				"x-at-itsv-wssec-ValidFromTS: 20200101000000.000Z", "x-at-itsv-wssec-ItMapRef: APP-7", "x-at-itsv-wssec-Mode: E",
				"x-at-itsv-wssec-Status: ACTIVE", "x-at-itsv-wssec-Role: consumer")));
		Files.setLastModifiedTime(observed, FileTime.from(Instant.now()));
		for (int i = 0; i < 100 && !provider.identityOf("consumer2").isPresent(); i++) {
			Thread.sleep(100);
		}
		assertTrue(provider.identityOf("consumer2").isPresent());
	}
}
