/*
 * An immutable builder for a factory that adds roles, read from a configuration key, to the
 * providers a delegate factory creates. forDelegate starts with no key and no converter. Each
 * with-call returns a new builder, and build() passes all three values to the factory constructor.
 * That constructor rejects a missing key or converter, so both withConfigKey and withSetConverter
 * must be called before build().
 */
package at.mimetor.security.servicesecurity.rolesetprovider.factory;

import at.mimetor.commons.factory.NameAndConfigurationBasedFactory;
import at.mimetor.commons.lang.Arguments;
import at.mimetor.commons.stringconversion.StringConverter;
import at.mimetor.security.servicesecurity.rolesetprovider.RoleSetProvider;

import java.util.Set;

import org.hamcrest.Matchers;

public final class RolesAddingFactoryBuilder {
    
    private final NameAndConfigurationBasedFactory<RoleSetProvider> delegate;
    private final String configKey;
    private final StringConverter<Set<String>> setConverter;

    private RolesAddingFactoryBuilder( 
            NameAndConfigurationBasedFactory<RoleSetProvider> delegate,
                String configKey, StringConverter<Set<String>> setConverter) {
        this.delegate = delegate;
        this.configKey = configKey;
        this.setConverter = setConverter;
    }

    public static RolesAddingFactoryBuilder forDelegate( 
            NameAndConfigurationBasedFactory<RoleSetProvider> delegate) {
        Arguments.require( "delegate", delegate, Matchers.notNullValue() );
        // Null here means the value is not set yet. The checks for it run only when build()
        // creates the factory.
        return new RolesAddingFactoryBuilder(delegate, null, null);
    }

    public RolesAddingFactoryBuilder withConfigKey( String configKey ) {
        Arguments.require( "configKey", configKey, Matchers.not( Matchers.isEmptyOrNullString() ) );
        return new RolesAddingFactoryBuilder(delegate, configKey, setConverter);
    }

    public RolesAddingFactoryBuilder withSetConverter( StringConverter<Set<String>> setConverter ) {
        Arguments.require("setConverter", setConverter, Matchers.notNullValue() );
        return new RolesAddingFactoryBuilder(delegate, configKey, setConverter);
    }

    public NameAndConfigurationBasedFactory<RoleSetProvider> build() {
        return new SpecifiedRolesAddingDelegatingRoleSetProviderFactory(delegate, configKey, setConverter);
    }
}
