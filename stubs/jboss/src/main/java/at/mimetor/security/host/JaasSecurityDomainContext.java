/*
 * Stand-in for the SecurityDomainContext that JBossWS gives an endpoint of a legacy (JAAS) security domain:
 * isValid runs a standard LoginContext of the domain's name (login modules and options from the JAAS
 * configuration file, java.security.auth.login.config) with the ContainerCallbackHandler.
 */
package at.mimetor.security.host;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.jboss.wsf.spi.security.SecurityDomainContext;

public final class JaasSecurityDomainContext implements SecurityDomainContext {

    private final String securityDomain;

    public JaasSecurityDomainContext(final String securityDomain) {
        this.securityDomain = securityDomain;
    }

    @Override
    public String getSecurityDomain() {
        return securityDomain;
    }

    @Override
    public boolean isValid(final Principal principal, final Object credential, final Subject subject) {
        try {
            new LoginContext(securityDomain, subject, new ContainerCallbackHandler(principal, credential)).login();
            return true;
        } catch (LoginException ex) {
            return false;
        }
    }

    @Override
    public boolean doesUserHaveRole(final Principal principal, final Set<Principal> roles) {
        throw new UnsupportedOperationException("doesUserHaveRole");
    }

    @Override
    public Set<Principal> getUserRoles(final Principal principal) {
        throw new UnsupportedOperationException("getUserRoles");
    }

    @Override
    public void pushSubjectContext(final Subject subject, final Principal principal, final Object credential) {
        // the subject is already in the message's SecurityContext; no other security context to push to here
    }

    @Override
    public void runAs(final Callable<Void> action) throws Exception {
        action.call();
    }

    /**
     * The role names of the subject's "Roles" group, as JBoss reads them.
     */
    public static Set<String> roles(final Subject subject) {
        final Set<String> roles = new HashSet<>();
        for (final Group group : subject.getPrincipals(Group.class)) {
            if ("Roles".equals(group.getName())) {
                Collections.list(group.members()).forEach(member -> roles.add(member.getName()));
            }
        }
        return roles;
    }
}
