/*
 * Stand-in for the bindings that the JBoss/WildFly naming subsystem makes from its configuration: every
 * entry of a properties file (JNDI name = value) is bound in the InitialContext of the JVM, whose provider
 * the standard java.naming.factory.initial setting chooses (here an in-memory one).
 */
package at.mimetor.security.host;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

public final class NamingBindings {

    private NamingBindings() {
    }

    public static void bindAll(final Path propertiesFile) throws IOException, NamingException {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile)) {
            properties.load(reader);
        }
        final Context context = new InitialContext();
        for (final String name : properties.stringPropertyNames()) {
            bind(context, name, properties.getProperty(name));
        }
    }

    /**
     * Binds or rebinds the value, creating each missing subcontext of the name first.
     */
    public static void bind(final Context context, final String name, final Object value) throws NamingException {
        int separator = name.indexOf('/');
        while (separator > 0) {
            try {
                context.createSubcontext(name.substring(0, separator));
            } catch (NameAlreadyBoundException ex) {
                // already there
            }
            separator = name.indexOf('/', separator + 1);
        }
        context.rebind(name, value);
    }
}
