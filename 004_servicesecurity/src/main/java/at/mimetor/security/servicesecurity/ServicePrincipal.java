/*
 * Extends Principal so an identity also carries role names and an application id.
 */
package at.mimetor.security.servicesecurity;

import java.security.Principal;
import java.util.Set;

public interface ServicePrincipal extends Principal {
    Set<String> getRoles();
    public String getApplicationId();
}
