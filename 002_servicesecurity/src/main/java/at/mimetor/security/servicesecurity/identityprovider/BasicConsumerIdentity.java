/*
 * Holds one consumer identity as fixed values that are checked for null once in the constructor.
 * RolesAddingIdentityProvider builds these to return identities with extra roles.
 */
package at.mimetor.security.servicesecurity.identityprovider;

import java.util.Objects;
import java.util.Set;

public final class BasicConsumerIdentity implements ConsumerIdentity {

    private final String name;
    /**
     * The sets are stored by reference, so changes the caller makes to them later still show
     * through the getters.
     */
    private final Set<String> passwords;
    private final Set<String> roles;
    private final String applicationId;

    public BasicConsumerIdentity(String name, Set<String> passwords, Set<String> roles, String applicationId) {
        this.name = Objects.requireNonNull(name, "name");
        this.passwords = Objects.requireNonNull(passwords, "passwords");
        this.roles = Objects.requireNonNull(roles, "roles");
        // Every argument is required; a null one throws NullPointerException naming the parameter.
        this.applicationId = Objects.requireNonNull(applicationId, "applicationId");
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Set<String> passwords() {
        return passwords;
    }

    @Override
    public Set<String> roles() {
        return roles;
    }

    @Override
    public String applicationId() {
        return applicationId;
    }

    @Override
    public String toString() {
        // Passwords are left out so that printing an identity does not expose them.
        return "BasicConsumerIdentity{name=" + name + ", roles=" + roles + ", applicationId=" + applicationId + '}';
    }
}
