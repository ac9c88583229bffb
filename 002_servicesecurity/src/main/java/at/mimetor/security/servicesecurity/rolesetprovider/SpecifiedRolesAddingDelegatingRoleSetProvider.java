/*
 * Adds a fixed set of role names to whatever a delegate returns for a username, and returns the
 * union as a read-only set. Both constructors copy the roles into their own HashSet, so later
 * changes to the caller's array or set do not reach this provider.
 */
package at.mimetor.security.servicesecurity.rolesetprovider;

import at.mimetor.commons.lang.Arguments;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hamcrest.Matchers;

final class SpecifiedRolesAddingDelegatingRoleSetProvider implements RoleSetProvider {

        private final Collection<String> roleNames;
        private final RoleSetProvider delegate;

        public SpecifiedRolesAddingDelegatingRoleSetProvider( 
                RoleSetProvider delegate, String... roleNames ) {
            this.delegate = Arguments.require( "delegate", delegate, Matchers.notNullValue() );

            // An empty array is rejected. A provider therefore always adds at least one role.
            Arguments.require("roleNames", roleNames, Matchers.not(Matchers.emptyArray()) );
            this.roleNames = new HashSet<>( roleNames.length );
            for ( var role : roleNames ) {
                this.roleNames.add(role);
            }
        }

        public SpecifiedRolesAddingDelegatingRoleSetProvider( 
                RoleSetProvider delegate, Set<String> roleNames ) {
            this.delegate  = Arguments.require( "delegate", delegate, Matchers.<RoleSetProvider>notNullValue() );

            // Both an empty set and a null set are rejected.
            Arguments.require("roleNames", roleNames, Matchers.not( Matchers.<Set<String>>anyOf( Matchers.empty(), Matchers.nullValue() ) ) );
            this.roleNames = new HashSet<>( roleNames );
        }

        @Override
        public Set<String> rolesFor(String username) {
            var delegateRoles = delegate.rolesFor( username );
            // This only sizes the set. For example, 3 delegate roles and 2 fixed roles give a
            // capacity of 5, and if one role appears in both, the result holds 4.
            int rolesSize = delegateRoles.size() + roleNames.size();
            var result = new HashSet<String>(rolesSize);
            result.addAll( delegateRoles );
            result.addAll( roleNames );
            return Collections.unmodifiableSet( result );
        }
    }
