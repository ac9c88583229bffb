/*
 * Merges the roles that several providers return for the same username into one read-only set. The
 * providers are copied into a HashSet, so providers that are equal are queried once and the order
 * of queries is not defined.
 */
package at.mimetor.security.servicesecurity.rolesetprovider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class DelegatingAndCombiningRoleSetProvider implements RoleSetProvider {
    private final Collection<RoleSetProvider> providers;
    private static final int ROLES_CAPACITY_PER_PROVIDER = 64;

    public DelegatingAndCombiningRoleSetProvider( RoleSetProvider... providers ) {
        this.providers = new HashSet<>(Arrays.asList(providers));
    }

    public DelegatingAndCombiningRoleSetProvider( Collection<RoleSetProvider> providers ) {
        this.providers = new HashSet<>(providers);
    }

    @Override
    public Set<String> rolesFor( String username ) {
        // This only sets the initial capacity. For example, three providers give 3 * 64 = 192, and
        // the set still grows past that if needed.
        final int rolesSize = providers.size()* ROLES_CAPACITY_PER_PROVIDER;
        final Set<String> allRoles = new HashSet<>(rolesSize);
        for (RoleSetProvider provider : providers) {
            allRoles.addAll(provider.rolesFor(username));
        }
        return Collections.unmodifiableSet(allRoles);
    }

}
