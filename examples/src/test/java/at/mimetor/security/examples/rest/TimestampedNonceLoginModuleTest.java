/*
 * Drives PasswordSerializedTimestampedNonceLoginModule directly through its LoginModule methods.
 * ContainerCallbackHandler hands it consumer1 as principal and a PrintToken line as credential.
 * The options name application app, identity provider jndi and JNDI prefix tokens, under which
 * bindConsumer stores consumer1's passwords. Tests cover replay, each stored password, foreign
 * realm, disabled validation, malformed lines, options read from a JNDI path, and a stacked
 * configuration in which this module fails.
 */
package at.mimetor.security.examples.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.mimetor.security.host.ContainerCallbackHandler;
import at.mimetor.security.host.JaasSecurityDomainContext;
import at.mimetor.security.host.NamingBindings;
import at.mimetor.security.servicesecurity.ServicePrincipal;
import at.mimetor.security.servicesecurity.loginmodule.PasswordSerializedTimestampedNonceLoginModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.jboss.security.SimplePrincipal;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PasswordSerializedTimestampedNonceLoginModule with the token in the password, as BASIC hands it over.
 */
public class TimestampedNonceLoginModuleTest {

    @BeforeClass
    public static void bindConsumer() throws Exception {
        // Two passwords separated by a comma, under the prefix tokens that options passes as
        // jndiPrefix; a token digested with either one is accepted.
        NamingBindings.bind(new InitialContext(), "tokens/passwords/consumer1", "old,new");
    }

    @Test
    public void tokenOfAnyStoredPasswordIsAcceptedOnce() throws LoginException {
        final String token = PrintToken.serialized("consumer1", "app", "new");
        // Even in separate module instances, the second login with the same token is refused, so
        // the record of used tokens outlives each instance.
        assertTrue(login(token, true));
        assertFalse("replay", login(token, true));
        // A token digested with the older stored password passes too; a password not stored, or
        // the realm other-app against application app, fails.
        assertTrue(login(PrintToken.serialized("consumer1", "app", "old"), true));
        assertFalse(login(PrintToken.serialized("consumer1", "app", "other"), true));
        assertFalse("foreign realm", login(PrintToken.serialized("consumer1", "other-app", "new"), true));
    }

    @Test
    public void withoutValidationAKnownUserIsEnough() throws LoginException {
        // With validation off, a wrong password still logs in consumer1, while a token naming an
        // unknown user is refused.
        assertTrue(login(PrintToken.serialized("consumer1", "app", "other"), false));
        assertFalse(login(PrintToken.serialized("unknown", "app", "new"), false));
    }

    @Test
    public void malformedTokensAreRefused() {
        // The split gives five parts in order: user, realm, digest, created, nonce.
        final String[] parts = PrintToken.serialized("consumer1", "app", "new").split(" ");
        // Four malformed variants: the nonce dropped, doubled spaces between parts, a digest that
        // is not Base64, and a creation time that is not a timestamp.
        for (final String token : new String[] {
                String.join(" ", parts[0], parts[1], parts[2], parts[3]),
                String.join("  ", parts),
                String.join(" ", parts[0], parts[1], "not*base64", parts[3], parts[4]),
                String.join(" ", parts[0], parts[1], parts[2], "yesterday", parts[4]) }) {
            try {
                login(token, true);
                // fail sits outside the catch, so a login that returns false instead of throwing
                // LoginException also fails the test.
                fail(token);
            } catch (LoginException expected) {
                // refused
            }
        }
    }

    @Test
    public void optionsFromJndiConfigPathWithAdditionalRoles() throws Exception {
        final InitialContext context = new InitialContext();
        // Four values are bound under config/jndi-app. The module receives only jndiConfigPath and
        // an application option of "ignored". Because the token for realm jndi-app passes, the
        // bound application value is the one used.
        NamingBindings.bind(context, "config/jndi-app/application", "jndi-app");
        NamingBindings.bind(context, "config/jndi-app/identityProvider", "jndi");
        NamingBindings.bind(context, "config/jndi-app/jndiPrefix", "tokens");
        NamingBindings.bind(context, "config/jndi-app/additionalRoles", "auditor, reader");
        final Subject subject = new Subject();
        final LoginModule module = new PasswordSerializedTimestampedNonceLoginModule();
        module.initialize(subject, new ContainerCallbackHandler(new SimplePrincipal("consumer1"),
                PrintToken.serialized("consumer1", "jndi-app", "new")), new HashMap<>(),
                Map.of("jndiConfigPath", "config/jndi-app", "application", "ignored"));
        // commit runs only after a successful login. The roles then equal exactly the two bound
        // ones, with the space after the comma trimmed.
        assertTrue(module.login() && module.commit());
        assertEquals(Set.of("auditor", "reader"), JaasSecurityDomainContext.roles(subject));
    }

    @Test
    public void aModuleWhoseLoginFailedAddsNothingWhenAnotherModuleOfTheDomainLogsIn() throws LoginException {
        // This module is OPTIONAL and UnixLoginModule is REQUIRED, so the whole login can succeed
        // through the second module while this one fails.
        final Configuration stacked = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
                return new AppConfigurationEntry[] {
                        new AppConfigurationEntry(PasswordSerializedTimestampedNonceLoginModule.class.getName(), LoginModuleControlFlag.OPTIONAL, options(true)),
                        new AppConfigurationEntry("com.sun.security.auth.module.UnixLoginModule", LoginModuleControlFlag.REQUIRED, Map.of()) };
            }
        };
        // One token digested with an unstored password and one naming an unknown user, so this
        // module fails each time.
        for (final String token : new String[] {PrintToken.serialized("consumer1", "app", "other"), PrintToken.serialized("unknown", "app", "new")}) {
            final Subject subject = new Subject();
            new LoginContext("stacked", subject, new ContainerCallbackHandler(new SimplePrincipal("consumer1"), token), stacked).login();
            // Neither a ServicePrincipal nor any role reaches the subject, so the failed module
            // adds nothing when the domain's login succeeds.
            assertEquals(Set.of(), subject.getPrincipals(ServicePrincipal.class));
            assertEquals(Set.of(), JaasSecurityDomainContext.roles(subject));
        }
    }

    private static Map<String, Object> options(final boolean validationEnabled) {
        final Map<String, Object> options = new HashMap<>();
        options.put("application", "app");
        options.put("identityProvider", "jndi");
        options.put("jndiPrefix", "tokens");
        // validationEnabled is passed as the string "true" or "false".
        options.put("validationEnabled", String.valueOf(validationEnabled));
        return options;
    }

    private static boolean login(final String token, final boolean validationEnabled) throws LoginException {
        final LoginModule module = new PasswordSerializedTimestampedNonceLoginModule();
        // login's result is returned without commit, so the new Subject stays empty.
        module.initialize(new Subject(), new ContainerCallbackHandler(new SimplePrincipal("consumer1"), token), new HashMap<>(), options(validationEnabled));
        return module.login();
    }
}
