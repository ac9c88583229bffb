/*
 * The static entry points pick a base provider: no roles, a given provider, the union of several
 * providers, or a lookup in a configuration. The nested builder can then wrap that base with fixed
 * extra roles. Each with-call returns a new builder and leaves the earlier one unchanged, and
 * build() returns the current provider as it is.
 */
package at.mimetor.security.servicesecurity.rolesetprovider;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.stringconversion.StringConverter;
import at.mimetor.commons.stringconversion.collections.CollectionConverterBuilder;

import java.util.Collection;
import java.util.Set;

public final class RoleSetProviderBuilder {

    private RoleSetProviderBuilder() { }

    public static RoleSetProviderSourcedBuilder fromEmpty() {
        return new RoleSetProviderSourcedBuilder(EmptyRoleSetProvider.SINGLETON);
    }

    public static RoleSetProviderSourcedBuilder fromRoleSetProvider(RoleSetProvider provider) {
        return new RoleSetProviderSourcedBuilder(provider);
    }

    public static RoleSetProviderSourcedBuilder fromAllRoleSetProviders(RoleSetProvider ... providers) {
        return new RoleSetProviderSourcedBuilder(new DelegatingAndCombiningRoleSetProvider(providers));
    }

    public static RoleSetProviderSourcedBuilder fromAllRoleSetProviders(Collection<RoleSetProvider> providers) {
        return new RoleSetProviderSourcedBuilder(new DelegatingAndCombiningRoleSetProvider(providers));
    }

    /**
     * Uses the converter built by CollectionConverterBuilder for Set as the default. The overload
     * below takes the converter from the caller, and a null converter there makes each stored
     * value a single role.
     */
    public static RoleSetProviderSourcedBuilder fromKeyValueConfiguration(KeyValueConfiguration configuration) {
        return new RoleSetProviderSourcedBuilder(
                new KeyValueConfigurationDelegatingRoleSetProvider( 
                    configuration
                    , CollectionConverterBuilder.forType(Set.class).build()));
    }

    public static RoleSetProviderSourcedBuilder fromKeyValueConfiguration(KeyValueConfiguration configuration, StringConverter<Set<String>> setConverter) {
        return new RoleSetProviderSourcedBuilder(
                new KeyValueConfigurationDelegatingRoleSetProvider( 
                    configuration
                    , setConverter));
    }

    public final static class RoleSetProviderSourcedBuilder {

        private final RoleSetProvider provider;

        private RoleSetProviderSourcedBuilder(RoleSetProvider provider) {
            this.provider = provider;
        }

        /**
         * Each call nests one more wrapper around the current provider. For example,
         * fromEmpty().withRolesAlwaysGranted("a").withRolesAlwaysGranted("b") builds a provider
         * that returns {a, b} for every username.
         */
        public RoleSetProviderSourcedBuilder withRolesAlwaysGranted(String ... roles) {
            return new RoleSetProviderSourcedBuilder(new SpecifiedRolesAddingDelegatingRoleSetProvider(provider, roles));
        }

        public RoleSetProviderSourcedBuilder withRolesAlwaysGranted(Set<String> roles) {
            return new RoleSetProviderSourcedBuilder(new SpecifiedRolesAddingDelegatingRoleSetProvider(provider, roles));
        }

        public RoleSetProvider build() {
            return provider;
        }
    }
}
