package at.mimetor.security.servicesecurity.identityprovider;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public interface ConsumerIdentityProvider {

    /**
     * Returns the identity with the given {@link ConsumerIdentity#name()}.
     *
     * @param identityName
     *            the name of the identity.
     * @return the associated identity or an empty {@link Optional} if none.
     *
     */
    Optional<ConsumerIdentity> identityOf(String identityName);

    /**
     * Decorates the identity provider to add roles to each passed identity.
     *
     * @param identityProvider
     *            the delegated identity provider.
     * @param rolesToAdd
     *            a non-null set of additional roles. May be empty to avoid
     *            decorating at all.
     * @return the decorated identity provider or the original provider if
     *         rolesToAdd is empty.
     *
     */
    static ConsumerIdentityProvider decorateIdentitiesWithRoles(ConsumerIdentityProvider identityProvider,
            Set<String> rolesToAdd) {
        // Null arguments throw NullPointerException even when no roles would be added.
        Objects.requireNonNull(identityProvider, "delegate");
        Objects.requireNonNull(rolesToAdd, "roles");

        // An empty set returns the delegate itself, so no wrapper is created and lookups return
        // the delegate's own identities.
        if (rolesToAdd.isEmpty()) {
            return identityProvider;
        }
        return new RolesAddingIdentityProvider(identityProvider, rolesToAdd);
    }
}
