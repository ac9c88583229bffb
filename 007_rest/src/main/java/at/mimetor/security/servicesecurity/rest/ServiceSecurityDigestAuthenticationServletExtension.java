/*
 * Registers the DIGEST mechanism with an Undertow servlet deployment only when its login
 * configuration lists DIGEST among its auth methods; deployments without a login config or without
 * DIGEST are left untouched.
 */
package at.mimetor.security.servicesecurity.rest;

import io.undertow.servlet.ServletExtension;
import io.undertow.servlet.api.DeploymentInfo;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceSecurityDigestAuthenticationServletExtension implements ServletExtension
{
    private static final Logger LOG = LoggerFactory.getLogger(ServiceSecurityDigestAuthenticationServletExtension.class.getPackage().getName());

    @Override
    public void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext)
    {
        if (deploymentInfo.getLoginConfig() == null)
        {
            return;
        }
        // Matching ignores case, so "digest" or "Digest" also counts.
        boolean usesDigest = deploymentInfo.getLoginConfig().getAuthMethods()
                .stream()
                .anyMatch(authMethod -> authMethod.getName().equalsIgnoreCase("DIGEST"));
        if (usesDigest)
        {
            // Undertow looks up the login config's method name under this key to find the factory.
            deploymentInfo.addAuthenticationMechanism("DIGEST", DigestAuthenticationMechanismFactory.FACTORY);
            LOG.info("Added Examplecorp-Service-Security DIGEST authentication mechanism to deployment");
        }
    }
}
