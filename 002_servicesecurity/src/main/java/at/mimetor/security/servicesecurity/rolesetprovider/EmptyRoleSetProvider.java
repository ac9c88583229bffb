/*
 * A single stateless provider that grants no roles to any username.
 */
package at.mimetor.security.servicesecurity.rolesetprovider;

import java.util.Collections;
import java.util.Set;

enum EmptyRoleSetProvider implements RoleSetProvider {

    SINGLETON;

    @Override
    public Set<String> rolesFor( String username ) {
        return Collections.emptySet();
    }
}
