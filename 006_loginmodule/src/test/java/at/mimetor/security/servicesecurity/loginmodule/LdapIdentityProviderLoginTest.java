/*
 * Runs a full JAAS login through the serialized timestamped-nonce login module, configured to use
 * the LDAP identity provider, against a local LDAPS directory loaded from the consumers.ldif
 * resource. Each login builds a nonce token digest of the user's password and passes it as one
 * space-separated string through the password callback. Valid consumers are expected to get a
 * principal with their roles and application id, while wrong passwords and invalid or unknown
 * users are refused.
 */
package at.mimetor.security.servicesecurity.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import at.mimetor.security.servicesecurity.ServicePrincipal;
import at.mimetor.security.servicesecurity.identityprovider.ldap.LdapsTestDirectory;
import at.mimetor.security.servicesecurity.tokenbased.SimpleRealmToken;
import at.mimetor.security.servicesecurity.tokenbased.nonce.RandomNonceGenerator;
import at.mimetor.security.servicesecurity.tokenbased.timestampednonce.TimestampedNonceToken;
import at.mimetor.security.servicesecurity.tokenbased.timestampednonce.TokenDigest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: a login module with identityProvider=ldap authenticates the consumers of an LDAPS directory.
 */
public class LdapIdentityProviderLoginTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared digest maker whose nonces come from a SecureRandom.
	 */
	private static final TokenDigest TOKENS = new TokenDigest(new RandomNonceGenerator(new SecureRandom(), 16));

	@Test
	public void consumersOfTheDirectoryLogInWithTheirRolesTheInvalidOnesAreRefused() throws Exception {
		final Path files = folder.getRoot().toPath();
		// the LDIF lies in 005's test jar
		final Path ldif = files.resolve("consumers.ldif");
		// Copied to a file because the directory reads its LDIF from a path.
		Files.copy(LdapsTestDirectory.class.getResourceAsStream("/consumers.ldif"), ldif);
		// Port 0 picks a free port, the key and trust stores are made in the same temporary
		// folder, and try-with-resources shuts the server down.
		try (LdapsTestDirectory directory = new LdapsTestDirectory(0, ldif, files)) {
			final Map<String, String> options = directory.ldapOptions();
			// Adds the provider choice, the realm as application, and the backup and observer
			// paths that ldapOptions leaves out.
			options.putAll(Map.of("identityProvider", "ldap", "application", "token-realm",
					"LDAP_BackupPath", files.resolve("credentials.backup").toString(),
					"LDAP_ObserverPath", files.resolve("reload").toString()));
			// Every login name gets the same single REQUIRED entry, so this module alone decides
			// each login.
			final Configuration jaas = new Configuration() {
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
					return new AppConfigurationEntry[] {new AppConfigurationEntry(
							PasswordSerializedTimestampedNonceLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, options)};
				}
			};

			// The subject is expected to hold a ServicePrincipal with consumer1's roles and
			// application id from the directory.
			final ServicePrincipal principal = login(jaas, "consumer1", "secret1").getPrincipals(ServicePrincipal.class).iterator().next();
			assertEquals(List.of("consumer1", Set.of("consumer", "reader", "admin"), "APP-2"),
					List.of(principal.getName(), principal.getRoles(), principal.getApplicationId()));
			// consumer1's second password has to work too; a refusal throws LoginException and
			// fails the test.
			login(jaas, "consumer1", "secret1-2024");

			// Each pair is expected to throw LoginException; reaching fail means the login went
			// through.
			for (final String[] refused : new String[][] {{"consumer1", "secret1-wrong"}, {"inactive", "secret"}, {"ended", "secret"},
					{"production", "secret"}, {"nobody", "secret"}}) {
				try {
					login(jaas, refused[0], refused[1]);
					fail(refused[0] + " logged in");
				} catch (final LoginException expected) {
					// refused
				}
			}
		}
	}

	private static Subject login(final Configuration jaas, final String user, final String password) throws LoginException {
		// The token is made for the user in token-realm from the plain password.
		final TimestampedNonceToken token = TOKENS.digest(new SimpleRealmToken("token-realm", user), password);
		// User, realm, Base64 digest, creation time and Base64 nonce joined by spaces, the order
		// the login module is expected to parse.
		final String serialized = String.join(" ", user, "token-realm",
				Base64.getEncoder().encodeToString(token.passwordDigest().copyOfBytes()), token.createdAsString(),
				Base64.getEncoder().encodeToString(token.nonce().copyOfBytes()));
		// The handler relies on the module asking for a name callback first and a password
		// callback second; the serialized token goes in as the password.
		final LoginContext context = new LoginContext("ldap", new Subject(), callbacks -> {
			((NameCallback) callbacks[0]).setName(user);
			((PasswordCallback) callbacks[1]).setPassword(serialized.toCharArray());
		}, jaas);
		context.login();
		return context.getSubject();
	}
}
