/*
 * Caches one service instance per instance name. Each is created on first request through a
 * NameAndConfigurationBasedFactory and stored with the configuration it was made from. A later
 * request for the same name returns the cached instance only if it passes an equal configuration,
 * and a different one is rejected. The map is concurrent, so threads calling service share the
 * same entries.
 */
package at.mimetor.security.servicesecurity.provider;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.factory.NameAndConfigurationBasedFactory;
import at.mimetor.commons.factory.UnsupportedConfigurationException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * {@code ServiceRegistry} ist eine wiederverwendbare Komponente, welche Service-Instanzen anhand
 * der Konfiguration verwaltet.
 */
public final class ServiceRegistry<T> {

	private final ConcurrentMap<String, ServiceEntry<T>> services;
	private final NameAndConfigurationBasedFactory<T> factory;

	private static final class ServiceEntry<T> {
		public final T service;
		public final KeyValueConfiguration configuration;

		ServiceEntry(final T service, final KeyValueConfiguration configuration) {
			this.service = service;
			this.configuration = configuration;
		}
	}

	public ServiceRegistry(final NameAndConfigurationBasedFactory<T> factory) {
		this.factory = factory;

		this.services = new ConcurrentHashMap<String, ServiceEntry<T>>(64);
	}

	private ServiceEntry<T> createEntry(final String instanceName, final KeyValueConfiguration configuration) {

		try {
			final T service = this.factory.createInstance(instanceName, configuration);

			return new ServiceEntry<T>(service, configuration);
		} catch (final UnsupportedConfigurationException e) {
			// The factory's UnsupportedConfigurationException becomes an IllegalArgumentException.
			// Nothing is stored, so a later call tries the creation again.
			throw new IllegalArgumentException("Konnte Instanz fuer "
					+ instanceName
					+ " anhand der übergebenen Konfiguration nicht erzeugen", e);
		}

	}

	public T service(final String instanceName, final KeyValueConfiguration configuration) {
		// A null configuration returns null without reading or filling the cache.
		if (configuration == null) {
			return null;
		}

		// Two threads can both miss here and each create an instance. putIfAbsent keeps only the
		// first stored entry, and the other instance is dropped.
		if (!this.services.containsKey(instanceName)) {
			final ServiceEntry<T> newEntry = createEntry(instanceName, configuration);

			this.services.putIfAbsent(instanceName, newEntry);
		}

		// Reading back from the map instead of using newEntry makes every caller get the entry
		// that was actually stored.
		final ServiceEntry<T> entry = this.services.get(instanceName);

		// The check uses KeyValueConfiguration.equals, so a name requested again with other
		// settings throws instead of returning the earlier instance.
		if (!entry.configuration.equals(configuration)) {
			throw new IllegalArgumentException(
					"Es existiert bereits eine Instanz mit dem Namen "
							+ instanceName
							+ ", die eine abweichende Konfiguration hat.");
		}

		return entry.service;
	}
}
