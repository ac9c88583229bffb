/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.config.keyvalue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Predicate;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Immutable: each with... call returns a new builder. Prefixes are joined in call order and put
 * before every key as they are, without a separator.
 */
public final class KeyValueConfigurationBuilder {

    private static final char JNDI_SEPARATOR = '/';

    private final KeyValueConfiguration source;
    /** Tells whether a prefix names something in the source, for withCheckedPrefix. */
    private final Predicate<String> prefixExists;
    private final String prefix;

    private KeyValueConfigurationBuilder(KeyValueConfiguration source, Predicate<String> prefixExists, String prefix) {
        this.source = source;
        this.prefixExists = prefixExists;
        this.prefix = prefix;
    }

    /**
     * Keys are JNDI names in the given context, e.g. prefix "my/realm/passwords/" and key
     * "consumer1" look up "my/realm/passwords/consumer1".
     */
    public static KeyValueConfigurationBuilder fromJndi(Context context) {
        final JndiKeyValueConfiguration source = new JndiKeyValueConfiguration(Objects.requireNonNull(context, "context"));
        // A prefix exists when the name before its trailing separator is bound, e.g. the
        // subcontext "java:global/app/config" for the prefix "java:global/app/config/".
        return new KeyValueConfigurationBuilder(source, prefix -> source.isBound(withoutTrailingSeparator(prefix)), "");
    }

    /**
     * Uses a new default InitialContext.
     */
    public static KeyValueConfigurationBuilder fromJndi() throws NamingException {
        return fromJndi(new InitialContext());
    }

    /**
     * Reads the properties file at this file-system path once, now. A missing or unreadable file
     * throws IOException.
     */
    public static KeyValueConfigurationBuilder fromJBossPropertiesResource(String path) throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            properties.load(in);
        }
        final Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        // A prefix exists when at least one key starts with it.
        return new KeyValueConfigurationBuilder(
                KeyValueConfiguration.backedBy(values),
                prefix -> values.keySet().stream().anyMatch(key -> key.startsWith(prefix)),
                "");
    }

    public KeyValueConfigurationBuilder withPrefix(String prefix) {
        return new KeyValueConfigurationBuilder(source, prefixExists, this.prefix + Objects.requireNonNull(prefix, "prefix"));
    }

    /**
     * Like withPrefix, but the whole prefix so far must be non-empty and exist in the source:
     * a bound JNDI name, or the start of some property key. Otherwise IllegalArgumentException.
     */
    public KeyValueConfigurationBuilder withCheckedPrefix(String prefix) {
        final KeyValueConfigurationBuilder result = withPrefix(prefix);
        if (result.prefix.isEmpty() || !prefixExists.test(result.prefix)) {
            throw new IllegalArgumentException("Configuration prefix not found: " + result.prefix);
        }
        return result;
    }

    /**
     * Without a prefix the source itself is returned, otherwise a PrefixedKeyValueConfiguration.
     */
    public KeyValueConfiguration build() {
        return prefix.isEmpty() ? source : source.withPrefix(prefix);
    }

    private static String withoutTrailingSeparator(String prefix) {
        return prefix.charAt(prefix.length() - 1) == JNDI_SEPARATOR
                ? prefix.substring(0, prefix.length() - 1)
                : prefix;
    }
}
