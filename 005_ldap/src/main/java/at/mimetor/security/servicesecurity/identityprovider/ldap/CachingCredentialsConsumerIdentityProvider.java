/*
 * Keeps an in-memory map from username to identity, built by passing the delegate's credential
 * stream through the cache builder, and answers lookups from that map. The constructor builds the
 * map once, so lookups never see a null cache. Later rebuilds happen through reloadCache. A
 * rebuild swaps in a fully built map with one assignment, so readers see either the old map or the
 * new one. Reload calls made while a rebuild is running return at once without rebuilding.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap;

import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentity;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentityProvider;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentialsProvider;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ConsumerIdentityProvider} delivering {@link ConsumerIdentity}s read and mapped from
 * a delegated {@link ConsumerCredentialsProvider}.<br>
 * <br>
 * The Identities are stored in memory for caching.
 */
final class CachingCredentialsConsumerIdentityProvider implements ConsumerIdentityProvider {

	/**
	 * Turns the delegate's credential stream into the lookup map keyed by name; the factory
	 * supplies one that groups by username and closes the stream.
	 */
	interface CacheBuilder extends Function<Stream<ConsumerCredentials>, Map<String, ConsumerIdentity>> {
	}

	private static final Logger LOG = LoggerFactory.getLogger(CachingCredentialsConsumerIdentityProvider.class);

	private final String realm;
	private final ConsumerCredentialsProvider delegate;
	private final CacheBuilder cacheBuilder;

	/**
	 * Volatile so that a map assigned by a reload thread is visible to lookup threads without
	 * locking.
	 */
	private volatile Map<String, ConsumerIdentity> cache;

	/**
	 * Read outside the lock for a cheap early exit, so it must be volatile.
	 */
	private volatile boolean building = false;
	private final Object buildingLock = new Object();

	CachingCredentialsConsumerIdentityProvider(final ConsumerCredentialsProvider delegate, final CacheBuilder cacheBuilder,
			final String realm) {
		this.delegate = delegate;
		this.realm = realm;
		this.cacheBuilder = cacheBuilder;

		// Any failure from the delegate or builder escapes the constructor, so no provider exists
		// without a filled cache.
		this.reloadCache();
	}

	@Override
	public Optional<ConsumerIdentity> identityOf(final String name) {
		return Optional.ofNullable(this.cache.get(name));
	}

	public void reloadCache() {
		// skip if already building
		if (!this.building) {
			// synchronize, since we might encounter multiple cache reloads in parallel
			synchronized (this.buildingLock) {
				// double-check for already running cache reloads while waiting for the lock
				if (!this.building) {
					this.building = true;

					try {
						this.updateCache();
					} finally {
						// Resetting in finally matters: if a failed build left the flag set, every
						// later reload would be skipped.
						this.building = false;
					}
				}
			}
		}
	}

	private void updateCache() {
		LOG.info("Updating credentials of {}", this.realm);
		// If either call throws, the field keeps the previous map.
		this.cache = this.cacheBuilder.apply(this.delegate.consumerCredentials());

		if (LOG.isDebugEnabled()) {
			LOG.debug("Cache now contains:");
			for (final Map.Entry<String, ConsumerIdentity> entry : this.cache.entrySet()) {
				LOG.debug(entry.getKey() + " -> " + entry.getValue());
			}
		}
	}
}
