package at.mimetor.security.servicesecurity.identityprovider;

import java.util.Set;

/**
 * Defines various aspects of a consumer identity.
 */
public interface ConsumerIdentity {

    /**
     * Returns the name of the identity.
     *
     * @return the name of the identity.
     *
     */
    String name();

    /**
     * Returns the passwords of this identity.
     * <p>
     * The set may contain multiple passwords.
     * </p>
     *
     * @return the passwords of this identity.
     *
     */
    Set<String> passwords();

    /**
     * Returns the roles.
     *
     * @return the roles.
     *
     */
    Set<String> roles();

    /**
     * Returns the application id.
     *
     * @return the application id.
     *
     */
    String applicationId();
}
