/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.config.keyvalue;

import java.util.Objects;
import java.util.Optional;

/**
 * Looks every key up in a delegate as prefix + key. Prefixing again joins the prefixes, so
 * {@link #prefix()} always gives the whole prefix put before the delegate's keys.
 */
public final class PrefixedKeyValueConfiguration implements KeyValueConfiguration {

    private final KeyValueConfiguration delegate;
    private final String prefix;

    PrefixedKeyValueConfiguration(KeyValueConfiguration delegate, String prefix) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.prefix = Objects.requireNonNull(prefix, "prefix");
    }

    public String prefix() {
        return prefix;
    }

    @Override
    public Optional<String> valueOf(String key) {
        return delegate.valueOf(prefix + key);
    }

    @Override
    public KeyValueConfiguration withPrefix(String morePrefix) {
        return new PrefixedKeyValueConfiguration(delegate, prefix + Objects.requireNonNull(morePrefix, "prefix"));
    }

    @Override
    public int hashCode() {
        return 31 * delegate.hashCode() + prefix.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PrefixedKeyValueConfiguration)) {
            return false;
        }
        final PrefixedKeyValueConfiguration other = (PrefixedKeyValueConfiguration) obj;
        return prefix.equals(other.prefix) && delegate.equals(other.delegate);
    }

    @Override
    public String toString() {
        return "PrefixedKeyValueConfiguration[" + prefix + " of " + delegate + "]";
    }
}
