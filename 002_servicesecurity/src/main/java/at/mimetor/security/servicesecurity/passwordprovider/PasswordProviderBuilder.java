/*
 * Creates a PasswordProvider backed by a key-value configuration. fromKeyValueConfiguration builds
 * the provider at once, and build returns that same instance on every call.
 */
package at.mimetor.security.servicesecurity.passwordprovider;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.stringconversion.StringConverter;

import java.util.Set;

/**
 * Eine Builder-Klasse für einen Passwort-Provider
 */
public final class PasswordProviderBuilder {

	private final PasswordProvider provider;

	private PasswordProviderBuilder(final PasswordProvider provider) {
		this.provider = provider;
	}

	public static PasswordProviderBuilder fromKeyValueConfiguration(final KeyValueConfiguration configuration,
			final StringConverter<Set<String>> setConverter) {
		// A null setConverter is accepted here, and it makes each stored value a single password.
		return new PasswordProviderBuilder(new KeyValueConfigurationDelegatingPasswordProvider(
				configuration, setConverter));
	}

	public PasswordProvider build() {
		return this.provider;
	}
}
