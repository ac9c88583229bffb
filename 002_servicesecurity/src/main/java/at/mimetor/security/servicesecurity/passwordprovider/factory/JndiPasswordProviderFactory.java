/*
 * Creates password providers that read their passwords from JNDI. For a named instance it works
 * out a key prefix and a set converter from the given configuration. It then hands a JNDI-backed
 * key-value configuration, scoped to that prefix, to PasswordProviderBuilder. The JNDI context is
 * fixed at construction: the public constructor opens a new InitialContext, and the
 * package-private one takes any context.
 */
package at.mimetor.security.servicesecurity.passwordprovider.factory;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.config.keyvalue.KeyValueConfigurationBuilder;
import at.mimetor.commons.factory.NameAndConfigurationBasedFactory;
import at.mimetor.commons.stringconversion.StringConverter;
import at.mimetor.security.servicesecurity.passwordprovider.PasswordProvider;
import at.mimetor.security.servicesecurity.passwordprovider.PasswordProviderBuilder;
import at.mimetor.security.servicesecurity.provider.ProviderFactoryUtils;

import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * {@link NameAndConfigurationBasedFactory} für JNDI-basierte Passwort-Provider
 */
public final class JndiPasswordProviderFactory implements NameAndConfigurationBasedFactory<PasswordProvider> {

	/**
	 * Also serves as the suffix for the 'path/passwords' and '<instance>/passwords' lookups. When
	 * nothing is configured, instance 'app' under configuration prefix 'cfg/' gives
	 * 'cfg/app/passwords/'.
	 */
	public static final String PASSWORDS_PREFIX = "/passwords";
	private final Context context;

	JndiPasswordProviderFactory(final Context context) {
		this.context = context;
	}

	public JndiPasswordProviderFactory() {
		this(createInitialContextWithoutCheckedException());
	}

	private static Context createInitialContextWithoutCheckedException() {
		try {
			return new InitialContext();
		} catch (final NamingException ex) {
			// NamingException is checked, so it is wrapped in a RuntimeException, which lets the
			// call sit inside the this(...) constructor chain.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public PasswordProvider createInstance(final String instanceName, final KeyValueConfiguration configuration) {
		try {
			final String prefix = ProviderFactoryUtils.deducePrefix(instanceName, configuration, PASSWORDS_PREFIX);

			// With useDefault set to true, a set converter is assembled from the setConverter.*
			// keys whenever no setConverter.class is configured.
			final StringConverter<Set<String>> setConverter = ProviderFactoryUtils.loadSetConverterFromConfiguration(
					configuration, true);

			final KeyValueConfiguration delegate = KeyValueConfigurationBuilder
					.fromJndi(this.context)
					.withPrefix(prefix)
					.build();

			return PasswordProviderBuilder
					.fromKeyValueConfiguration(delegate, setConverter)
					.build();
		} catch (final ClassNotFoundException ex) {
			// Failures to load or instantiate a configured converter class are rethrown unchecked,
			// so callers only see a RuntimeException.
			throw new RuntimeException(ex);
		} catch (final InstantiationException ex) {
			throw new RuntimeException(ex);
		} catch (final IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}
}
