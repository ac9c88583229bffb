/*
 * Implements a JAAS login module skeleton. It reads a realm-scoped token through subclass-specific
 * callbacks, checks that the token's realm equals the configured application, looks the user up in
 * a configured identity provider and, if validation is on, tries each stored password against the
 * token. initialize must run first: it builds the configuration from JNDI (when jndiConfigPath is
 * given) or from the module options, resolves the identity provider through a cache shared by all
 * instances, and fires configuration events. login stores realm, username, identity and the
 * success flag in fields that commit later reads to add a principal and a Roles group to the
 * subject, and logout removes them again.
 */
package at.mimetor.security.servicesecurity.loginmodule;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.lang.function.Mapping;
import at.mimetor.commons.lang.function.Memoized;
import at.mimetor.commons.stringdecoding.collections.StringToCollection;
import at.mimetor.security.servicesecurity.events.AuthenticatedEvent;
import at.mimetor.security.servicesecurity.events.AuthenticationFailedEvent;
import at.mimetor.security.servicesecurity.events.AuthenticationFinishedEvent;
import at.mimetor.security.servicesecurity.events.CredentialsExtractedEvent;
import at.mimetor.security.servicesecurity.events.IdentityProviderExtractedEvent;
import at.mimetor.security.servicesecurity.events.InvalidTokenDetectedEvent;
import at.mimetor.security.servicesecurity.events.RealmExtractedEvent;
import at.mimetor.security.servicesecurity.events.SystemModeExtractedEvent;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentity;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentityProvider;
import at.mimetor.security.servicesecurity.identityprovider.ConsumerIdentityProviderFactory;
import at.mimetor.security.servicesecurity.identityprovider.jndi.JndiConsumerIdentityProviderFactory;
import at.mimetor.security.servicesecurity.identityprovider.jndi.JndiUtils;
import at.mimetor.security.servicesecurity.identityprovider.ldap.LdapConsumerIdentityProviderFactory;
import at.mimetor.security.servicesecurity.tokenbased.RealmTokenHolder;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticator;
import at.mimetor.security.servicesecurity.tokenbased.TokenAuthenticatorFactory;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superklasse fuer LoginModule
 * die auf Realm basierten Tokens arbeiten.
 *
 * @param <T> Typ Token
 */
abstract class AbstractRealmBasedTokenLoginModule<T extends RealmTokenHolder> implements LoginModule {

    /**
     * Option and configuration keys: jndiConfigPath is read straight from the module options, the
     * others from the KeyValueConfiguration built in initialize.
     */
    public static final String OPTION_JNDI_CONFIG_PATH = "jndiConfigPath";
    public static final String REALM_OPTION_APPLICATION = "application";
    public static final String REALM_OPTION_VALIDATION_ENABLED = "validationEnabled";
    public static final String REALM_OPTION_IDENTITY_PROVIDER = "identityProvider";
    public static final String REALM_OPTION_ADDITIONAL_ROLES = "additionalRoles";
    public static final String REALM_OPTION_SYSTEM_MODUS = "Systemmodus";

    /**
     * Used by configuredSystemmodus when the Systemmodus key is absent.
     */
    public static final String DEFAULT_SYSTEM_MODUS = "E";

    private static final Logger LOG = LoggerFactory.getLogger(AbstractRealmBasedTokenLoginModule.class);

    /**
     * Maps the identityProvider value to its factory; only "jndi" and "ldap" are known, and any
     * other value makes IDENTITY_PROVIDER_FACTORY throw IllegalArgumentException.
     */
    private static final Mapping<String, ConsumerIdentityProviderFactory> IDENTITY_PROVIDER_MAPPING
            = Mapping.of("jndi", JndiConsumerIdentityProviderFactory.instance())
            .and("ldap", LdapConsumerIdentityProviderFactory.instance());

    /**
     * Builds the provider from the mapped factory with application, system mode and the whole
     * configuration, then adds configured roles. The result is memoized keyed by the configured
     * application, so a later configuration with the same application value reuses the first
     * provider even if its other keys differ.
     */
    private static final Function<KeyValueConfiguration, ConsumerIdentityProvider> IDENTITY_PROVIDER_FACTORY
            = Memoized.of(config -> decorateWithConfiguredRoles(
            IDENTITY_PROVIDER_MAPPING.apply(configuredIdentityProvider(config))
                    .map(factory -> factory.identityProviderFor(configuredApplication(config), configuredSystemmodus(config), config))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown identity provider " + configuredIdentityProvider(config))),
            config
    ), AbstractRealmBasedTokenLoginModule::configuredApplication);

    /**
     * Splits additionalRoles at commas, trims each part and collects a set, e.g. " admin, read
     * ,admin" gives {admin, read}, then decorates the provider's identities with those roles;
     * without the key the provider is returned unchanged.
     */
    private static ConsumerIdentityProvider decorateWithConfiguredRoles(final ConsumerIdentityProvider identityProvider, final KeyValueConfiguration configuration) {
        return configuration.valueOf(REALM_OPTION_ADDITIONAL_ROLES)
                .map(StringToCollection.collectedBy(Collectors.toSet())
                        .withSplitPattern(Pattern.compile(","))
                        .withTrimming()
                )
                .map(roles -> ConsumerIdentityProvider.decorateIdentitiesWithRoles(identityProvider, roles))
                .orElse(identityProvider);
    }

    /**
     * Handed to the authenticator registry in doLogin to create the authenticator for a realm.
     */
    private final TokenAuthenticatorFactory<T> authenticatorFactory;

    /**
     * Set in initialize from the shared memoized factory; doLogin looks usernames up in it.
     */
    private ConsumerIdentityProvider consumerIdentityProvider;

    private KeyValueConfiguration configuration;

    private Subject subject;
    private CallbackHandler callbackHandler;

    /**
     * Kept so logout can remove exactly the principal and group that commit added.
     */
    private Principal myPrincipal;
    private Group myRoles;

    /**
     * Defaults to true; false lets doLogin accept any known username without a password check.
     */
    private boolean validationEnabled = true;
    private String application;
    private String realm;
    private String username;
    /**
     * Result of the last successful login() call; commit adds nothing unless it is true.
     */
    private boolean loginSucceeded;

    /**
     * Set in doLogin once the user is found; commit reads its roles and applicationId, so it is
     * valid only after a successful login.
     */
    private ConsumerIdentity consumerIdentity;

    protected AbstractRealmBasedTokenLoginModule(final TokenAuthenticatorFactory<T> authenticatorFactory) {
        this.authenticatorFactory = authenticatorFactory;
    }

    /**
     * Supplies the token details attached to the CredentialsExtractedEvent fired in doLogin.
     */
    protected abstract Map<String, Object> extractCredentialInfos(final T token);

    /**
     * Order matters: configuration must be set before the application, the validation flag and the
     * provider are read from it; application and identityProvider are read with requiredValueOf.
     */
    @Override
    public void initialize(final Subject subject, final CallbackHandler callbackHandler, final Map<String, ?> sharedState, final Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.configuration = configuration(options);
        this.application = configuredApplication(configuration);
        this.validationEnabled = configuration.booleanValueOf(REALM_OPTION_VALIDATION_ENABLED).orElse(true);
        consumerIdentityProvider = IDENTITY_PROVIDER_FACTORY.apply(configuration);
        fireConfigurationExtractedEvents();
    }

    /**
     * With jndiConfigPath set, keys are looked up in the initial JNDI context with that path as
     * prefix, its separator appended by JndiUtils; otherwise the options map itself serves as
     * configuration.
     */
    private static KeyValueConfiguration configuration(final Map<String, ?> options) {
        final String jndiConfigPath = (String) options.get(OPTION_JNDI_CONFIG_PATH);
        if (jndiConfigPath != null) {
            return KeyValueConfiguration.backedByInitialContext().withPrefix(JndiUtils.appendPrefixSeparatorSafely(jndiConfigPath));
        }
        return KeyValueConfiguration.backedBy(options);
    }

    private void fireConfigurationExtractedEvents() {
        IdentityProviderExtractedEvent.fire(configuredIdentityProvider(configuration));
        SystemModeExtractedEvent.fire(configuredSystemmodus(configuration));
    }

    /**
     * Subclasses collect the raw credentials through their own callbacks and build the token;
     * application is passed for formats that carry no realm of their own.
     */
    protected abstract T tokenFromCallbacks(final CallbackHandler callbackHandler, final String application) throws IOException, UnsupportedCallbackException;

    /**
     * A false result means rejected credentials; I/O, callback and runtime failures are instead
     * reported as AuthenticationFailedEvent, logged and rethrown as LoginException with the
     * original message.
     */
    @Override
    public boolean login() throws LoginException {
        try {
            loginSucceeded = doLogin();
            return loginSucceeded;
        } catch (final IOException | UnsupportedCallbackException | RuntimeException ex) {
            AuthenticationFailedEvent.fire("Unerwarteter Fehler: " + ex.getMessage());
            LOG.error("Fehler beim Login", ex);
            throw new LoginException(ex.getMessage());
        }
    }

    /**
     * Prueft den Token aus den Callbacks gegen die konfigurierte Applikation und,
     * falls die Validierung aktiviert ist, gegen die Passwoerter der gefundenen Identitaet.
     *
     * @return <code>true</code> genau dann wenn die Authentifizierung erfolgreich war.
     */
    private boolean doLogin() throws IOException, UnsupportedCallbackException {

        final T token = tokenFromCallbacks(callbackHandler, application);

        // Realm and username are stored before any check, so they are set even when the login is
        // then rejected.
        realm = token.realmToken().realm();
        username = token.realmToken().username();
        CredentialsExtractedEvent.fire(this.username, extractCredentialInfos(token));

        RealmExtractedEvent.fire(realm);
        // Exact, case-sensitive match: realm "Billing" against application "billing" fails. A null
        // realm throws NullPointerException here, which login turns into a LoginException.
        if (!this.realm.equals(this.application)) {
            AuthenticationFailedEvent.fire(String.format("Realm im Token [%s] stimmt nicht mit konfigurierter Applikation [%s] \u00fcberein!", realm, this.application));
            return false;
        }

        final Optional<ConsumerIdentity> possibleIdentity = consumerIdentityProvider.identityOf(username);
        if (!possibleIdentity.isPresent()) {
            AuthenticationFailedEvent.fire("Unbekannter Benutzername");
            return false;
        }
        consumerIdentity = possibleIdentity.get();

        if (!validationEnabled) {
            LOG.info("Keine Validierung aktiviert fuer Realm: {}. Benutzer ohne Passwort-Check authentifiziert: {}", realm, username);
            AuthenticatedEvent.fire();
            return true;
        } else {
            // The authenticator comes from the shared registry, given the concrete module class,
            // configuration, realm and factory, instead of being built in this method.
            final TokenAuthenticator<T> authenticator
                    = TokenAuthenticatorRegistry.SINGLETON.authenticator(getClass(), configuration, realm, authenticatorFactory);
            // Stored passwords are tried in order and the first one that authenticates the token
            // wins; each failure fires InvalidTokenDetectedEvent, and an identity with no
            // passwords ends in "Invalide Credentials".
            for (final String password : consumerIdentity.passwords()) {
                try {
                    authenticator.authenticateToken(token, password);
                    AuthenticatedEvent.fire();
                    return true;
                } catch (final TokenNotAuthenticException ex) {
                    InvalidTokenDetectedEvent.fire(ex);
                }
            }
            AuthenticationFailedEvent.fire("Invalide Credentials");
            return false;
        }
    }

    /**
     * Adds the principal and roles only when this module's login() returned true; otherwise it
     * returns false, as a module to be ignored.
     */
    @Override
    public boolean commit() throws LoginException {
        if (!loginSucceeded) {
            return false;
        }
        final Set<Principal> principals = subject.getPrincipals();
        final Set<String> roles = consumerIdentity.roles();
        // The principal carries the username, the identity's roles and application id; the same
        // roles also go into the Roles group added beside it.
        this.myPrincipal = new ServicePrinicipalImpl(username, roles, this.consumerIdentity.applicationId());
        this.myRoles = groupForRoleSet(roles);
        principals.add(this.myPrincipal);
        principals.add(this.myRoles);
        return true;
    }

    /**
     * Removes only what commit added, since both fields stay null if commit never ran; the
     * finished event fires in every case.
     */
    @Override
    public boolean logout() throws LoginException {
        if (this.myPrincipal != null) {
            this.subject.getPrincipals().remove(this.myPrincipal);
        }
        if (this.myRoles != null) {
            this.subject.getPrincipals().remove(this.myRoles);
        }
        AuthenticationFinishedEvent.fire();
        return true;
    }

    /**
     * Wraps each role name in a principal inside a group named Roles; an empty role set yields an
     * empty group.
     */
    private static Group groupForRoleSet(final Set<String> roleSet) {
        final Group group = new SimpleGroup("Roles");
        for (final String roleName : roleSet) {
            group.addMember(new SimplePrincipal(roleName));
        }
        return group;
    }

    /**
     * Nothing to undo here; subclasses override this to also fire events.
     */
    @Override
    public boolean abort() throws LoginException {
        return true;
    }

    /**
     * Also serves as the cache key function of IDENTITY_PROVIDER_FACTORY.
     */
    static String configuredApplication(final KeyValueConfiguration configuration) {
        return configuration.requiredValueOf(REALM_OPTION_APPLICATION);
    }

    static String configuredIdentityProvider(final KeyValueConfiguration configuration) {
        return configuration.requiredValueOf(REALM_OPTION_IDENTITY_PROVIDER);
    }

    static String configuredSystemmodus(final KeyValueConfiguration configuration) {
        return configuration.valueOf(REALM_OPTION_SYSTEM_MODUS).orElse(DEFAULT_SYSTEM_MODUS);
    }
}
