/*
 * Assembles an identity provider for one realm from key-value configuration. It loads the keystore
 * and truststore access credentials and builds an LDAP credentials provider. It wraps that
 * provider in an RSA-encrypted file backup and then in a filter based on the current UTC instant,
 * and hands the chain to the caching provider. A configured file is watched on a single daemon
 * thread; each change the observer reports triggers a cache reload, and a JVM shutdown hook stops
 * the observer and its thread. The access credentials are built first because both the LDAP
 * connection and the backup cipher use them.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.security.servicesecurity.fileobserver.FileChangeNotifiable;
import at.mimetor.security.servicesecurity.fileobserver.FileObserver;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentity;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentityProvider;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentityProviderFactory;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentialsProvider;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.ConnectionFactory;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.LdapCredentialsProvider;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider.filebackup.FileBackupCredentialsProvider;
import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.AccessCredentials;
import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.binarycipher.BinaryCipher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LdapConsumerIdentityProviderFactory implements ConsumerIdentityProviderFactory {

	private static final Logger LOG = LoggerFactory.getLogger(LdapConsumerIdentityProviderFactory.class);

	public static final String CONFIG_KEY_BACKUP_PATH = "LDAP_BackupPath";
	public static final String CONFIG_KEY_KEYSTORE_PATH = "LDAP_KeystorePath";
	public static final String CONFIG_KEY_KEYSTORE_PASS_PHRASE = "LDAP_KeystorePassword";
	public static final String CONFIG_KEY_TRUSTSTORE_PATH = "LDAP_TruststorePath";
	public static final String CONFIG_KEY_TRUSTSTORE_PASS_PHRASE = "LDAP_TruststorePassword";
	public static final String CONFIG_KEY_CREDENTIALS_RECEIVER = "LDAP_CredentialsReceiver";
	public static final String CONFIG_KEY_SERVER_URL = "LDAP_ServerUrl";
	public static final String CONFIG_KEY_CONNECT_TIMEOUT = "LDAP_ConnectTimeout";
	public static final String CONFIG_KEY_READ_TIMEOUT = "LDAP_ReadTimeout";
	public static final String CONFIG_KEY_OBSERVED_FILE_PATH = "LDAP_ObserverPath";

	/**
	 * The class holds no instance state; every method is static, so one shared instance is enough.
	 */
	private static final LdapConsumerIdentityProviderFactory SINGLETON = new LdapConsumerIdentityProviderFactory();

	private static final ZoneId CREDENTIAL_VALIDITY_ZONE = ZoneOffset.UTC;
	/**
	 * The same UTC zone goes to the LDAP provider and to the validity filter, so validity times
	 * are compared in one zone.
	 */
	static final Clock CREDENTIAL_VALIDITY_CLOCK = Clock.system(CREDENTIAL_VALIDITY_ZONE);

	public static ConsumerIdentityProviderFactory instance() {
		return SINGLETON;
	}

	@Override
	public ConsumerIdentityProvider identityProviderFor(final String realm, final String systemmodus,
			final KeyValueConfiguration configuration) {

		LOG.info("Creating identity provider for realm {}", realm);

		return cachingIdentityProvider(
				credentialsProvider(realm, systemmodus, configuration), realm, configuration);
	}

	private static ConsumerCredentialsProvider credentialsProvider(final String realm, final String systemmodus,
			final KeyValueConfiguration configuration) {
		final AccessCredentials accessCredentials = accessCredentials(configuration);

		// LDAP is innermost, the backup wraps it, and the validity filter is outermost, so
		// credentials served from the backup are filtered too.
		return validCredentialsProviderOf(
				fileBackupProviderOf(
						ldapCredentialsProviderOf(realm, systemmodus, accessCredentials, configuration),
						accessCredentials, configuration));
	}

	static CachingCredentialsConsumerIdentityProvider cachingIdentityProvider(
			final ConsumerCredentialsProvider delegate, final String realm,
			final KeyValueConfiguration configuration) {

		// The constructor loads credentials at once, so a failing LDAP or backup source surfaces
		// here, before any observer thread is started.
		final CachingCredentialsConsumerIdentityProvider cachingIdentityProvider =
				new CachingCredentialsConsumerIdentityProvider(delegate, LdapConsumerIdentityProviderFactory::credentialsAsConsumerIdentities, realm);

		final FileObserver cacheReloadFileObserver = fileObserverOf(configuration, cachingIdentityProvider::reloadCache);

		try {
			final ExecutorService fileObserverThreadPool = fileObserverThreadPool(realm);
			// The observer's thread pool is created only now, after the cache was built
			// successfully.
			cacheReloadFileObserver.start(fileObserverThreadPool);

			Runtime.getRuntime()
					.addShutdownHook(new Thread(
							cacheReloadFileObserverShutdownHook(realm, cacheReloadFileObserver, fileObserverThreadPool)));
		} catch (final IOException ex) {
			// A start failure becomes an unchecked exception, and no provider is returned for the
			// realm.
			throw new IllegalArgumentException("Could not start file observer of " + realm, ex);
		}

		return cachingIdentityProvider;
	}

	private static Runnable cacheReloadFileObserverShutdownHook(final String realm, final FileObserver fileObserver,
			final ExecutorService threadPool) {
		// Stops the observer before the pool; a failed stop is only logged, and the pool is still
		// shut down.
		return () -> {
			try {
				fileObserver.stop();
			} catch (final IOException ex) {
				LOG.warn("Could not stop file observer cleanly", ex);
			}
			LOG.info("Shutting down file observer Thread pool of {}", realm);
			threadPool.shutdown();
		};
	}

	private static Map<String, ConsumerIdentity> credentialsAsConsumerIdentities(final Stream<ConsumerCredentials> credentials) {
		try {
			// Grouping by username creates only non-empty groups, so the mapper's
			// latest-credential lookup always finds an element. Each identity's name is its group
			// key, so toMap never meets duplicate keys. Example: three credentials, two for "a"
			// and one for "b", give a map with the two entries "a" and "b".
			return credentials
					.collect(Collectors.groupingBy(ConsumerCredentials::username))
					.entrySet()
					.stream()
					.map(entry -> ConsumerIdentityMapper.SINGLETON.apply(entry.getKey(), entry.getValue()))
					.collect(Collectors.toMap(ConsumerIdentity::name, Function.identity()));
		} finally {
			// Closes the stream even when mapping throws, releasing whatever the delegate's stream
			// holds open.
			credentials.close();
		}
	}

	static ConsumerCredentialsProvider validCredentialsProviderOf(final ConsumerCredentialsProvider delegate) {
		// The clock is read inside the filter, so each consumerCredentials call, and each element,
		// is checked against the current instant rather than one fixed at construction.
		return () -> delegate.consumerCredentials()
				.filter(creds -> creds.willBecomeValidAfter(CREDENTIAL_VALIDITY_CLOCK.instant()));
	}

	private static FileObserver fileObserverOf(final KeyValueConfiguration configuration,
			final FileChangeNotifiable notifiable) {

		// Although read as an optional value, this key is effectively required: if it is absent, a
		// NoSuchElementException is thrown.
		final Path path = configuration.valueOf(CONFIG_KEY_OBSERVED_FILE_PATH)
				.map(Paths::get)
				.orElseThrow(() -> new NoSuchElementException("Observer file path is not configured " + CONFIG_KEY_OBSERVED_FILE_PATH));

		// Creates an empty file when none exists, so there is something to watch; Files.createFile
		// fails if the parent directory is missing, and that failure is rethrown as an
		// IllegalArgumentException.
		if (Files.notExists(path)) {
			try {
				Files.createFile(path);
			} catch (final IOException ex) {
				throw new IllegalArgumentException("Could not create observer file " + path.toAbsolutePath(), ex);
			}
		}

		return FileObserver.of(path, notifiable);
	}

	private static ExecutorService fileObserverThreadPool(final String name) {
		// One thread per realm is enough for one observer. It is a daemon thread, so it never
		// keeps the JVM alive, and the realm in its name tells the threads apart.
		return Executors.newSingleThreadExecutor(runnable -> {
			final Thread thr = new Thread(runnable, "ITSV-Service-Security-FileObserver-".concat(name));
			thr.setDaemon(true);
			return thr;
		});
	}

	private static ConsumerCredentialsProvider ldapCredentialsProviderOf(final String application, final String systemmodus,
			final AccessCredentials accessCredentials, final KeyValueConfiguration configuration) {

		final String serverUrl = configuration.requiredValueOf(CONFIG_KEY_SERVER_URL);
		// Both timeouts fall back to 1000 when unset.
		final int connectTimeout = configuration.intValueOf(CONFIG_KEY_CONNECT_TIMEOUT)
				.orElse(1000);
		final int readTimeout = configuration.intValueOf(CONFIG_KEY_READ_TIMEOUT)
				.orElse(1000);

		return new LdapCredentialsProvider(application, systemmodus,
				ConnectionFactory.of(serverUrl, connectTimeout, readTimeout, accessCredentials), accessCredentials, CREDENTIAL_VALIDITY_ZONE);
	}

	static ConsumerCredentialsProvider fileBackupProviderOf(final ConsumerCredentialsProvider delegate,
			final AccessCredentials accessCredentials, final KeyValueConfiguration configuration) {
		// The backup file is encrypted and decrypted with the RSA key pair from the keystore.
		return FileBackupCredentialsProvider
				.of(delegate, Paths.get(configuration.requiredValueOf(CONFIG_KEY_BACKUP_PATH)),
						BinaryCipher.rsa(accessCredentials.getPrivateKey(), accessCredentials.getPublicKey()));
	}

	static AccessCredentials accessCredentials(final KeyValueConfiguration configuration) {
		// The receiver value must match an enum constant name exactly; Enum.valueOf throws
		// IllegalArgumentException otherwise. If the key is absent, SERVICE_PROVIDER is used.
		final AccessCredentials.AccessType certificateType = configuration.valueOf(CONFIG_KEY_CREDENTIALS_RECEIVER)
				.map(AccessCredentials.AccessType::valueOf)
				.orElse(AccessCredentials.AccessType.SERVICE_PROVIDER);

		return new AccessCredentials(certificateType,
				Paths.get(configuration.requiredValueOf(CONFIG_KEY_KEYSTORE_PATH)),
				configuration.requiredValueOf(CONFIG_KEY_KEYSTORE_PASS_PHRASE),
				Paths.get(configuration.requiredValueOf(CONFIG_KEY_TRUSTSTORE_PATH)),
				configuration.requiredValueOf(CONFIG_KEY_TRUSTSTORE_PASS_PHRASE));
	}
}
