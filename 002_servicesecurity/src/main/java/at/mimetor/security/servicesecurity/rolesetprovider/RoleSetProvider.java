/*
 * Maps a username to the set of role names granted to it.
 */
package at.mimetor.security.servicesecurity.rolesetprovider;

import java.util.Set;

public interface RoleSetProvider {

    public Set<String> rolesFor( String username );
}
