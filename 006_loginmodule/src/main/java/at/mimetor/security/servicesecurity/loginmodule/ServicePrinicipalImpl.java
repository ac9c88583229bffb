/*
 * Holds an authenticated user's name, roles and application id as the principal that the login
 * modules' commit adds to the subject; roles are exposed only through a read-only view, and
 * toString shows just the name.
 */
package at.mimetor.security.servicesecurity.loginmodule;

import at.mimetor.security.servicesecurity.ServicePrincipal;

import java.util.Collections;
import java.util.Set;

final class ServicePrinicipalImpl implements ServicePrincipal {

    private final String name;
    private final Set<String> roles;
    private final String applicationId;

    ServicePrinicipalImpl(final String name, final Set<String> roles, final String applicationId) {
        this.name = name;
        // A read-only view, not a copy: later changes to the caller's set stay visible.
        this.roles = Collections.unmodifiableSet(roles);
        this.applicationId = applicationId;
    }

    @Override
    public String getName() {
        return name;
    }


    public Set<String> getRoles() {
        return roles;
    }

    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String toString() {
        return "ServicePrinicipal{" + "name=" + name + '}';
    }
}
