/*
 * Tests the JNDI-backed password and role providers against names bound once in the default
 * initial context. The first test finds the entries by the instance name placed below the
 * configuration's prefix, and the second by explicit path keys, also setting set-converter
 * options. Each ServiceRegistry hands out one provider per instance name and configuration, and
 * the role registry wraps its factory in a decorator that adds configured roles.
 */
package at.mimetor.security.servicesecurity.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.stringconversion.collections.CollectionConverterBuilder;
import at.mimetor.security.servicesecurity.passwordprovider.PasswordProvider;
import at.mimetor.security.servicesecurity.passwordprovider.factory.JndiPasswordProviderFactory;
import at.mimetor.security.servicesecurity.rolesetprovider.RoleSetProvider;
import at.mimetor.security.servicesecurity.rolesetprovider.factory.JndiRoleSetProviderFactory;
import at.mimetor.security.servicesecurity.rolesetprovider.factory.RolesAddingFactoryBuilder;

import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import org.junit.BeforeClass;
import org.junit.Test;

public class JndiProvidersTest {

    @BeforeClass
    public static void bindIdentities() throws NamingException {
        // Bound once for the class; both tests read these two names.
        final Context context = new InitialContext();
        // One comma-separated string; the tests expect it split into two passwords and trimmed by
        // default, so " secret2" becomes "secret2".
        bind(context, "my/realm/passwords/consumer1", "secret1, secret2");
        bind(context, "my/realm/roles/consumer1", "reader,writer");
    }

    /**
     * Creates each parent subcontext of a slash-separated name before binding the value. For
     * "my/realm/roles/consumer1" it creates "my", "my/realm" and "my/realm/roles", and skips those
     * already made for the passwords name.
     */
    private static void bind(final Context context, final String name, final String value) throws NamingException {
        // Each search resumes after the previous slash; the loop ends when indexOf returns -1, and
        // a leading slash at index 0 would end it at once.
        for (int slash = name.indexOf('/'); slash > 0; slash = name.indexOf('/', slash + 1)) {
            try {
                context.createSubcontext(name.substring(0, slash));
            } catch (NameAlreadyBoundException ex) {
                // created for an earlier name
            }
        }
        context.bind(name, value);
    }

    @Test
    public void providersReadPasswordsAndRolesBelowTheInstancePrefix() {
        // JNDI names: "my/" + instance name "realm" + "/passwords/" or "/roles/" + username
        final KeyValueConfiguration configuration =
                KeyValueConfiguration.backedBy(Map.of("my/additionalRoles", "auditor")).withPrefix("my/");
        final ServiceRegistry<PasswordProvider> passwords = new ServiceRegistry<>(new JndiPasswordProviderFactory());
        assertEquals(Set.of("secret1", "secret2"), passwords.service("realm", configuration).passwordsFor("consumer1"));
        // An unknown user is expected to give an empty set, not an error.
        assertEquals(Set.of(), passwords.service("realm", configuration).passwordsFor("nobody"));

        // The decorator reads "additionalRoles" through the prefixed configuration, which means
        // the key my/additionalRoles. It converts "auditor" to a set and adds it to every user's
        // roles, including a user the directory does not know.
        final ServiceRegistry<RoleSetProvider> roles = new ServiceRegistry<>(
                RolesAddingFactoryBuilder.forDelegate(new JndiRoleSetProviderFactory())
                        .withConfigKey("additionalRoles")
                        .withSetConverter(CollectionConverterBuilder.forType(Set.class).build())
                        .build());
        final RoleSetProvider provider = roles.service("realm", configuration);
        assertEquals(Set.of("reader", "writer", "auditor"), provider.rolesFor("consumer1"));
        assertEquals(Set.of("auditor"), provider.rolesFor("nobody"));

        // one service per name and configuration
        assertSame(provider, roles.service("realm", configuration));
        // The same instance name with a different configuration is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> roles.service("realm", KeyValueConfiguration.backedBy(Map.of("path", "my/realm/roles"))));
        // A null configuration is expected to give no service at all.
        assertNull(roles.service("realm", null));
    }

    @Test
    public void configuredPathsAndSetConverterOptions() {
        final ServiceRegistry<PasswordProvider> passwords = new ServiceRegistry<>(new JndiPasswordProviderFactory());
        // With trimming off, the split keeps the space after the comma, so the second password is
        // " secret2".
        assertEquals(Set.of("secret1", " secret2"), passwords.service("a", KeyValueConfiguration.backedBy(Map.of(
                "path", "my/realm/passwords", "setConverter.trimming", "false"))).passwordsFor("consumer1"));
        // Splitting on ";" leaves the comma-joined value whole. This also shows that a path key
        // naming the provider kind is accepted and that a trailing slash on the path does not
        // matter.
        assertEquals(Set.of("secret1, secret2"), passwords.service("b", KeyValueConfiguration.backedBy(Map.of(
                "path/passwords", "my/realm/passwords/", "setConverter.splitPattern", ";"))).passwordsFor("consumer1"));

        final ServiceRegistry<RoleSetProvider> roles = new ServiceRegistry<>(new JndiRoleSetProviderFactory());
        // The key "c/roles" combines the instance name "c" and the provider kind and gives the
        // roles path directly.
        assertEquals(Set.of("reader", "writer"), roles.service("c", KeyValueConfiguration.backedBy(Map.of(
                "c/roles", "my/realm/roles"))).rolesFor("consumer1"));
        // An empty configuration names no path and is expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> roles.service("d", KeyValueConfiguration.backedBy(Map.of())));
    }
}
