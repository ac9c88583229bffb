/*
 * Starts Undertow on localhost with two deployments of the same caller servlet; each requires the
 * role consumer on every path, one under DIGEST and one under BASIC. start sets the JAAS login
 * configuration path and binds the consumers of rest/consumers.properties in JNDI before the
 * listener starts. deploy builds and starts one deployment and hands back its handler, which start
 * mounts under the matching prefix. main prints both URLs with the port actually bound.
 */
package at.mimetor.security.examples.rest;

import at.mimetor.security.host.JaasIdentityManager;
import at.mimetor.security.host.NamingBindings;
import at.mimetor.security.servicesecurity.ServicePrincipal;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.LoginConfig;
import io.undertow.servlet.api.SecurityConstraint;
import io.undertow.servlet.api.WebResourceCollection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Deploys the caller servlet twice on localhost, as a host would: under /digest with login-config DIGEST (the
 * project's mechanism, found through its ServletExtension service file) over the JAAS domain rest-digest, and under
 * /token with login-config BASIC over rest-token. Argument: the port (default: a free one).
 */
public final class RestServer {

    public static void main(final String[] args) throws Exception {
        final Undertow server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        // With port 0 the operating system picks a free port, so the real one is read back from
        // the first listener's address.
        final int port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
        System.out.println("DIGEST: http://localhost:" + port + "/digest/caller   BASIC with token: http://localhost:" + port + "/token/caller");
    }

    static Undertow start(final int port) throws Exception {
        // Both paths are relative, so they resolve against the working directory, which must
        // contain rest/; the property is overwritten on every call.
        System.setProperty("java.security.auth.login.config", "rest/jaas.conf");
        NamingBindings.bindAll(Paths.get("rest/consumers.properties"));
        final Undertow server = Undertow.builder().addHttpListener(port, "localhost")
                .setHandler(Handlers.path()
                        .addPrefixPath("/digest", deploy("/digest", "DIGEST", "digest-realm", "rest-digest"))
                        .addPrefixPath("/token", deploy("/token", "BASIC", "token-realm", "rest-token")))
                .build();
        server.start();
        return server;
    }

    private static HttpHandler deploy(final String contextPath, final String authMethod, final String realm, final String securityDomain)
            throws Exception {
        // contextPath must begin with a slash: substring(1) turns "/digest" into the deployment
        // name "digest.war". Each deployment gets its own JaasIdentityManager, so /digest and
        // /token authenticate against different JAAS entries, rest-digest and rest-token.
        final DeploymentInfo deployment = Servlets.deployment()
                .setClassLoader(RestServer.class.getClassLoader())
                .setContextPath(contextPath)
                .setDeploymentName(contextPath.substring(1) + ".war")
                .setLoginConfig(new LoginConfig(authMethod, realm))
                .setIdentityManager(new JaasIdentityManager(securityDomain))
                .addSecurityRole("consumer")
                .addSecurityConstraint(new SecurityConstraint().addRoleAllowed("consumer")
                        .addWebResourceCollection(new WebResourceCollection().addUrlPattern("/*")))
                .addServlet(Servlets.servlet("caller", CallerServlet.class).addMapping("/*"));
        final DeploymentManager manager = Servlets.defaultContainer().addDeployment(deployment);
        manager.deploy();
        // start returns the HttpHandler that serves the deployment; the caller mounts it with
        // addPrefixPath.
        return manager.start();
    }

    /**
     * Answers with the caller's name and roles.
     */
    public static final class CallerServlet extends HttpServlet {

        @Override
        protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            // The security constraint lets only authenticated callers reach doGet, so the
            // principal is present; the cast expects the identity manager to have produced a
            // ServicePrincipal.
            final ServicePrincipal caller = (ServicePrincipal) request.getUserPrincipal();
            response.getWriter().println(caller.getName() + " " + caller.getRoles());
        }
    }
}
