/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.config.keyvalue;

import java.util.Objects;
import java.util.Optional;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Each key is a JNDI name. An unbound name or a null binding is absent; any other bound object is
 * used through toString(). Other naming failures throw IllegalStateException.
 */
final class JndiKeyValueConfiguration implements KeyValueConfiguration {

    /**
     * Null stands for the default InitialContext, created on first use.
     */
    private final Context context;
    private volatile Context initialContext;

    JndiKeyValueConfiguration(Context context) {
        this.context = context;
    }

    @Override
    public Optional<String> valueOf(String key) {
        try {
            return Optional.ofNullable(context().lookup(key)).map(Object::toString);
        } catch (NameNotFoundException ex) {
            return Optional.empty();
        } catch (NamingException ex) {
            throw new IllegalStateException("Could not look up " + key, ex);
        }
    }

    /**
     * Whether the name is bound at all, used to check a prefix. Any naming failure counts as not
     * bound.
     */
    boolean isBound(String name) {
        try {
            context().lookup(name);
            return true;
        } catch (NamingException ex) {
            return false;
        }
    }

    private Context context() throws NamingException {
        if (context != null) {
            return context;
        }
        // Two threads may both create one; either is fine to keep.
        Context current = initialContext;
        if (current == null) {
            current = new InitialContext();
            initialContext = current;
        }
        return current;
    }

    /**
     * Equal when backed by the same Context instance, or both by the default InitialContext.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(context);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JndiKeyValueConfiguration
                && Objects.equals(context, ((JndiKeyValueConfiguration) obj).context);
    }

    @Override
    public String toString() {
        return "JndiKeyValueConfiguration[" + (context == null ? "InitialContext" : context) + "]";
    }
}
