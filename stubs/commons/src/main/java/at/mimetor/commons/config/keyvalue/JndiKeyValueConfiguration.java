/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.config.keyvalue;

import java.util.Objects;
import java.util.Optional;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Each key is a JNDI name. A name that does not resolve (unbound, or below a missing context), a null
 * binding or a subcontext is absent; any other bound object is used through toString().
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
            return Optional.ofNullable(context().lookup(key))
                    .filter(value -> !(value instanceof Context))
                    .map(Object::toString);
        } catch (NamingException ex) {
            return Optional.empty();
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
