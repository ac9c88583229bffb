/*
 * Builds JVM-local, ConcurrentHashMap-backed nonce stores from a key-value configuration, one
 * independent store per call. For each store it reads the cleanup interval and map sizing,
 * schedules periodic removal of expired entries either on an executor looked up in JNDI or on a
 * shared default scheduler, and optionally registers a JMX monitor under the store's name. Stores
 * created here share nothing with other JVMs, so several running instances of an application keep
 * separate nonce sets.
 */
package at.mimetor.security.servicesecurity.tokenbased.nonce.store.impl;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.security.servicesecurity.identityprovider.jndi.JndiUtils;
import at.mimetor.security.servicesecurity.management.ManagementRegistry;
import at.mimetor.security.servicesecurity.timestamp.Interval;
import at.mimetor.security.servicesecurity.tokenbased.common.ServiceSecurityDefaults;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.ExpiringNonceStatusValue;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.NonceStore;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.NonceStoreFactory;

import java.io.Serializable;
import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link NonceStoreFactory} welcher {@link VmLocalInMemoryNonceStore} Instanzen erstellt.
 * <p>
 * <b>Achtung: die Implementierung ist vm-lokal, es werden hierbei keine Cluster-Daten usw. uebertragen oder
 * synchronisiert!</b>
 *
 * @param <K>
 *            Nonce-Type.
 * @param <V>
 *            NonceStatus-Type.
 */
public final class VmLocalInMemoryNonceStoreFactory<
            K extends Serializable,
            V extends ExpiringNonceStatusValue
        > implements NonceStoreFactory<K, V> {

    private static final Logger LOG = LoggerFactory.getLogger(VmLocalInMemoryNonceStoreFactory.class);

    /**
     * Falls eine {@link ScheduledExecutorService} verwendet werden soll, welche per JNDI zur verfuegung gestellt wird,
     * kann ueber diesen Schluessel der Name des JNDI-Objekt uebergeben werden.
     */
    public static final String CONFIG_KEY_EXECUTOR_SERVICE_JNDI_NAME = "executorServiceJndiName";

    /**
     * Intervall, mit welchem veraltete Nonces entfernt werden.
     */
    public static final String CONFIG_KEY_CLEANUP_INTERVAL = "cleanupInterval";

    /** Default-Wert für {@link #CONFIG_KEY_CLEANUP_INTERVAL}. */
    public static final Duration DEFAULT_CLEANUP_INTERVAL = Duration.ofHours(1);

    public static final String CONFIG_KEY_CREATED_TIMESTAMP_TIME_TO_LIVE = "createdTimestampTimeToLive";

    public static final String CONFIG_KEY_INITIAL_CAPACITY = "initialCapacity";

    public static final int DEFAULT_INITIAL_CAPACITY = 8192;

    public static final String CONFIG_KEY_LOAD_FACTOR = "loadFactor";

    public static final double DEFAULT_LOAD_FACTOR = 0.75;

    public static final String CONFIG_KEY_CONCURRENCY_LEVEL = "concurrencyLevel";

    public static final int DEFAULT_CONCURRENCY_LEVEL = 16;

    public static final String CONFIG_KEY_JMX_ENABLED = "jmxEnabled";

    public static final boolean DEFAULT_JMX_ENABLED = true;

    /**
     * One shared scheduler thread serves all stores built without a JNDI executor, so their
     * cleanup runs queue one after another. It is a daemon thread, so it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService DEFAULT_EXECUTOR_SERVICE = Executors
            .newSingleThreadScheduledExecutor(runnable -> {
                final Thread thread = new Thread(runnable, "ITSV-Service-Security-NonceStoreCleanup");
                thread.setDaemon(true);
                return thread;
            });

    private final ManagementRegistry managementRegistry;
    /**
     * Used when no JNDI executor is configured or the lookup yields nothing usable; the public
     * constructor passes the shared static scheduler.
     */
    private final ScheduledExecutorService defaultExecutorService;
    /**
     * JNDI context for executor lookups; it is required even when no JNDI name is configured.
     */
    private final Context context;
    private final Clock clock;

    /**
     * Uses the current JNDI context, the shared cleanup thread and the default UTC clock;
     * construction fails with a NullPointerException if the current context is null.
     */
    public VmLocalInMemoryNonceStoreFactory(final ManagementRegistry managementRegistry) {
        this(
                managementRegistry,
                JndiUtils.currentContext(),
                DEFAULT_EXECUTOR_SERVICE,
                ServiceSecurityDefaults.tokenValidationClock()
        );
    }

    /**
     * Lets callers inject the context, scheduler and clock, for example a fixed clock for expiry
     * checks; every argument must be non-null.
     */
    VmLocalInMemoryNonceStoreFactory(
            final ManagementRegistry managementRegistry,
            final Context context,
            final ScheduledExecutorService defaultExecutorService,
            final Clock clock
    ) {
        this.managementRegistry = Objects.requireNonNull(managementRegistry, "managementRegistry");
        this.context = Objects.requireNonNull(context, "context");
        this.defaultExecutorService = Objects.requireNonNull(defaultExecutorService, "defaultExecutorService");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public NonceStore<K, V> createNonceStore(
            final String name,
            final Interval nonceLifetime,
            final KeyValueConfiguration configuration
    ) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(nonceLifetime, "nonceLifetime");
        Objects.requireNonNull(configuration, "configuration");
        // ISO-8601 duration turned into milliseconds: PT30M gives 1800000 and the one-hour default
        // 3600000; PT0S or a negative value disables cleanup below.
        final var cleanupIntervalMillis = configuration.valueOf(CONFIG_KEY_CLEANUP_INTERVAL)
            .map(Duration::parse)
            .orElse(DEFAULT_CLEANUP_INTERVAL)
            .toMillis();
        final var jmxEnabled = configuration.booleanValueOf(CONFIG_KEY_JMX_ENABLED).orElse(DEFAULT_JMX_ENABLED);
        final var initialCapacity = configuration.intValueOf(CONFIG_KEY_INITIAL_CAPACITY)
            .orElse(DEFAULT_INITIAL_CAPACITY);
        // Read as a double and cast to float for the map constructor; the default 0.75 is exact in
        // both types.
        final double loadFactor = configuration.doubleValueOf(CONFIG_KEY_LOAD_FACTOR).orElse(DEFAULT_LOAD_FACTOR);
        final var concurrencyLevel = configuration.intValueOf(CONFIG_KEY_CONCURRENCY_LEVEL)
            .orElse(DEFAULT_CONCURRENCY_LEVEL);
        // The sizing values go straight to ConcurrentHashMap, which rejects a negative capacity, a
        // non-positive load factor or a non-positive concurrency level with
        // IllegalArgumentException.
        final var store = new VmLocalInMemoryNonceStore<K, V>(
                nonceLifetime,
                this.clock,
                initialCapacity,
                (float) loadFactor,
                concurrencyLevel
        );
        // A configured JNDI name is looked up; a failed lookup or an object of the wrong type
        // falls back to the default scheduler, as does a missing key.
        final var executorService = configuration.valueOf(CONFIG_KEY_EXECUTOR_SERVICE_JNDI_NAME)
            .flatMap(this::lookupExecutorServiceInJndi)
            .orElse(this.defaultExecutorService);
        // periodisches Entfernen abgelaufener Nonces einplanen
        if (cleanupIntervalMillis > 0L) {
            // The first run comes after one full interval and then repeats at that rate; if
            // removeExpired throws, the executor drops all later runs of this task.
            executorService.scheduleAtFixedRate(
                store::removeExpired,
                cleanupIntervalMillis,
                cleanupIntervalMillis,
                TimeUnit.MILLISECONDS
            );
        } else {
            // Without scheduled cleanup, expired entries stay until removeExpired or clear is
            // called, for example through the JMX monitor.
            LOG.warn("Cleanup is disabled");
        }
        if (jmxEnabled) {
            // Registers the monitor with the type label NonceStoreMonitor and the store name, so
            // each named store gets its own count, purge and clear operations.
            this.managementRegistry.registerObject(
                "NonceStoreMonitor",
                name,
                new NonceStoreMonitor(store)
            );
        }
        return store;
    }

    /**
     * Returns the executor only when the JNDI object is a ScheduledExecutorService; otherwise it
     * logs a warning and returns empty so the caller falls back to the default.
     */
    private Optional<ScheduledExecutorService> lookupExecutorServiceInJndi(final String name) {
        if (name == null) {
            return null;
        }
        try {
            // Lookup failures surface as NamingException and are only logged, so a missing JNDI
            // entry does not stop store creation.
            final var value = this.context.lookup(name);
            if (value instanceof ScheduledExecutorService) {
                return Optional.of((ScheduledExecutorService) value);
            }
            LOG.warn("Configured executorService is not a ScheduledExecutorService: " + name);
        } catch (final NamingException ex) {
            LOG.warn("Failed to lookup " + name, ex);
        }
        return Optional.empty();
    }

}
