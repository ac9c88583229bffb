/*
 * Wraps another identity provider and returns each identity it finds as a new
 * BasicConsumerIdentity whose roles also include a fixed set of extra roles.
 */
package at.mimetor.security.servicesecurity.identityprovider;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class RolesAddingIdentityProvider implements ConsumerIdentityProvider {

    private final ConsumerIdentityProvider delegate;
    private final Set<String> rolesToAdd;

    RolesAddingIdentityProvider(ConsumerIdentityProvider delegate, Set<String> rolesToAdd) {
        this.delegate = delegate;
        this.rolesToAdd = rolesToAdd;
    }

    @Override
    public Optional<ConsumerIdentity> identityOf(String identityName) {
        // An empty result from the delegate passes through unchanged; name, passwords and
        // application id are copied over.
        return delegate.identityOf(identityName).map(identity -> new BasicConsumerIdentity(identity.name(),
                identity.passwords(), withRolesAdded(identity.roles()), identity.applicationId()));
    }

    private Set<String> withRolesAdded(Set<String> originalRoles) {
        // Builds a new set containing both sets, so duplicates collapse: {user, admin} plus
        // {admin, audit} gives {user, admin, audit}.
        return Stream.concat(originalRoles.stream(), rolesToAdd.stream())
                .collect(Collectors.toSet());
    }
}
