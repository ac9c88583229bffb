/*
 * Builds role providers whose username lookups go through a JNDI naming context. For each
 * instance, it derives a key prefix from the instance name, the configuration and ROLES_PREFIX,
 * and loads a set converter from the configuration. It then wraps the context in a prefixed
 * KeyValueConfiguration and passes that to RoleSetProviderBuilder. Checked exceptions from loading
 * the converter are rethrown unchecked, with the cause kept.
 */
package at.mimetor.security.servicesecurity.rolesetprovider.factory;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.config.keyvalue.KeyValueConfigurationBuilder;
import at.mimetor.commons.factory.NameAndConfigurationBasedFactory;
import at.mimetor.security.servicesecurity.provider.ProviderFactoryUtils;
import at.mimetor.security.servicesecurity.rolesetprovider.RoleSetProvider;
import at.mimetor.security.servicesecurity.rolesetprovider.RoleSetProviderBuilder;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class JndiRoleSetProviderFactory implements NameAndConfigurationBasedFactory<RoleSetProvider> {

    public final static String ROLES_PREFIX = "/roles";

    private final Context context;

    public JndiRoleSetProviderFactory( Context context ) {
        this.context = context;
    }

    /**
     * A this(...) call must be the first statement of a constructor and cannot sit inside a try
     * block, so the NamingException is converted to a RuntimeException in a static helper.
     */
    public JndiRoleSetProviderFactory() {
        this( createInitialContextWithoutCheckedException() );
    }

    private static Context createInitialContextWithoutCheckedException() {
        try {
            return new InitialContext();
        }
        catch ( NamingException ex ) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public RoleSetProvider createInstance( String instanceName, KeyValueConfiguration configuration ) {
        try {
            var prefix = ProviderFactoryUtils.deducePrefix(instanceName, configuration, ROLES_PREFIX);
            var setConverter = ProviderFactoryUtils.loadSetConverterFromConfiguration(configuration, true);
            // Usernames are looked up under the prefix derived above, so different instance names
            // can read different role subtrees of the same context.
            var delegate = KeyValueConfigurationBuilder.fromJndi(context).withPrefix( prefix ).build();
            return RoleSetProviderBuilder.fromKeyValueConfiguration(delegate, setConverter).build();
        }
        catch ( ClassNotFoundException ex ) {
            throw new RuntimeException(ex);
        }
        catch ( InstantiationException ex ) {
            throw new RuntimeException(ex);
        }
        catch ( IllegalAccessException ex ) {
            throw new RuntimeException(ex);
        }
    }
}
