/*
 * Wraps another factory so that each provider it creates also grants the roles listed under a
 * configured key of the instance's configuration. It reads the raw value, has the delegate create
 * its provider, and converts the value into a role set. When the key is missing or the converted
 * set is empty, it returns the delegate's provider unwrapped. Otherwise it wraps that provider
 * through RoleSetProviderBuilder.
 */
package at.mimetor.security.servicesecurity.rolesetprovider.factory;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.factory.NameAndConfigurationBasedFactory;
import at.mimetor.commons.factory.UnsupportedConfigurationException;
import at.mimetor.commons.lang.Arguments;
import at.mimetor.commons.stringconversion.StringConverter;
import at.mimetor.security.servicesecurity.rolesetprovider.RoleSetProvider;
import at.mimetor.security.servicesecurity.rolesetprovider.RoleSetProviderBuilder;

import java.util.Set;

import org.hamcrest.Matchers;

final class SpecifiedRolesAddingDelegatingRoleSetProviderFactory implements NameAndConfigurationBasedFactory<RoleSetProvider> {

    private final NameAndConfigurationBasedFactory<RoleSetProvider> delegate;
    private final String rolesConfigKeyName;
    private final StringConverter<Set<String>> setConverter;

    public SpecifiedRolesAddingDelegatingRoleSetProviderFactory( 
            NameAndConfigurationBasedFactory<RoleSetProvider> delegate, 
            String rolesConfigKeyName,
            StringConverter<Set<String>> setConverter) {
        this.delegate = Arguments.require( 
                "delegate", delegate, Matchers.notNullValue() );

        this.rolesConfigKeyName = Arguments.require( 
                "rolesConfigKeyName", rolesConfigKeyName, Matchers.not( Matchers.isEmptyOrNullString() ) );

        this.setConverter = Arguments.require( 
                "setConverter", setConverter, Matchers.notNullValue() );
    }

    @Override
    public RoleSetProvider createInstance( 
            String instanceName, KeyValueConfiguration configuration ) 
            throws UnsupportedConfigurationException {
        Arguments.require("instanceName", instanceName, Matchers.not( Matchers.isEmptyOrNullString() ) );
        Arguments.require("configuration", configuration, Matchers.notNullValue() );

        // The roles are read before the delegate is called, and the delegate creates its provider
        // whether or not any roles are configured.
        String rawRolesValue = configuration.valueOf(rolesConfigKeyName, null);
        RoleSetProvider delegateProvider = delegate.createInstance( instanceName, configuration );

        // For example, a configuration without the roles key yields exactly the provider the
        // delegate made, with no wrapper around it.
        if ( rawRolesValue == null ) {
            return delegateProvider;
        }

        var roles = setConverter.convertFromString(rawRolesValue);

        // This check is needed because the wrapping provider's Set constructor rejects an empty
        // set, so an empty converted value would otherwise fail instead of falling back to the
        // delegate.
        if ( roles.isEmpty() ) {
            return delegateProvider;
        }

        return RoleSetProviderBuilder.fromRoleSetProvider(delegateProvider)
                .withRolesAlwaysGranted( roles ).build();
    }

}
