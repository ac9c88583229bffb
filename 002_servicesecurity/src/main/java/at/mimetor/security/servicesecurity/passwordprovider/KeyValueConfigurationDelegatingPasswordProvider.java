/*
 * Looks up a user's passwords by using the username as the key into a key-value configuration. The
 * stored string becomes a set of passwords, either through the given converter or as a set with
 * one element.
 */
package at.mimetor.security.servicesecurity.passwordprovider;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.lang.Arguments;
import at.mimetor.commons.stringconversion.StringConverter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hamcrest.Matchers;

final class KeyValueConfigurationDelegatingPasswordProvider implements PasswordProvider {

	private final KeyValueConfiguration configuration;
	private final StringConverter<Set<String>> setConverter;

	public KeyValueConfigurationDelegatingPasswordProvider(
			final KeyValueConfiguration configuration,
			final StringConverter<Set<String>> setConverter) {
		this.configuration = Arguments.require("configuration", configuration, Matchers.not(Matchers.nullValue()));
		// setConverter may be null, and passwordsFor then treats the whole stored value as a
		// single password.
		this.setConverter = setConverter;
	}

	@Override
	public Set<String> passwordsFor(final String username) {
		// A missing key yields null through the default argument, and that maps to an empty set,
		// not to null.
		final String value = this.configuration.valueOf(username, null);

		if (value == null) {
			return Collections.emptySet();
		}

		// Without a converter the stored value stays whole, so 'a,b' gives the one-element set
		// {'a,b'}, and that set is read-only.
		if (this.setConverter == null) {
			final Set<String> result = new HashSet<String>(1);
			result.add(value);
			return Collections.unmodifiableSet(result);
		} else {
			return this.setConverter.convertFromString(value);
		}
	}
}
