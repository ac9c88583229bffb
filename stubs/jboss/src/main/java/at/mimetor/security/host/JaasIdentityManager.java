/*
 * Stand-in for the Undertow IdentityManager that WildFly gives a servlet deployment of a legacy (JAAS) security
 * domain: verify logs in through the domain's JaasSecurityDomainContext (a standard JAAS LoginContext) and answers an Account of
 * the subject's caller principal (the principal that is no Group) and the names of its "Roles" group.
 */
package at.mimetor.security.host;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Set;

import javax.security.auth.Subject;

import io.undertow.security.idm.Account;
import io.undertow.security.idm.Credential;
import io.undertow.security.idm.IdentityManager;
import io.undertow.security.idm.PasswordCredential;

import org.jboss.security.SimplePrincipal;

public final class JaasIdentityManager implements IdentityManager {

    private final JaasSecurityDomainContext securityDomain;

    public JaasIdentityManager(final String securityDomain) {
        this.securityDomain = new JaasSecurityDomainContext(securityDomain);
    }

    @Override
    public Account verify(final String id, final Credential credential) {
        final Subject subject = new Subject();
        if (!securityDomain.isValid(new SimplePrincipal(id), ((PasswordCredential) credential).getPassword(), subject)) {
            return null;
        }
        final Principal principal = subject.getPrincipals().stream().filter(p -> !(p instanceof Group)).findFirst().orElse(null);
        final Set<String> roles = JaasSecurityDomainContext.roles(subject);
        return new Account() {
            @Override
            public Principal getPrincipal() {
                return principal;
            }

            @Override
            public Set<String> getRoles() {
                return roles;
            }
        };
    }

    @Override
    public Account verify(final Account account) {
        throw new UnsupportedOperationException("verify(Account)");
    }

    @Override
    public Account verify(final Credential credential) {
        throw new UnsupportedOperationException("verify(Credential)");
    }
}
