/*
 * Holds static helpers for provider factories that read their settings from a key-value
 * configuration. deducePrefix decides the key prefix under which a provider instance reads its
 * data. loadSetConverterFromConfiguration either loads a named converter class or assembles a set
 * converter from the setConverter.* keys. The private constructor prevents instances.
 */
package at.mimetor.security.servicesecurity.provider;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.config.keyvalue.PrefixedKeyValueConfiguration;
import at.mimetor.commons.lang.Arguments;
import at.mimetor.commons.lang.ClassLoadingUtils;
import at.mimetor.commons.stringconversion.StringConverter;
import at.mimetor.commons.stringconversion.collections.CollectionConverterBuilder;

import java.util.Set;

import org.hamcrest.Matchers;

public final class ProviderFactoryUtils {

	public static final char PREFIX_SEPARATOR = '/';
	public static final String CONFIG_KEY_PATH = "path";
	public static final String CONFIG_KEY_SET_CONVERTER_CLASS = "setConverter.class";
	public static final String CONFIG_KEY_SET_CONVERTER_BUILD = "setConverter.build";
	public static final String CONFIG_KEY_SET_CONVERTER_SPLIT_PATTERN = "setConverter.splitPattern";
	public static final String CONFIG_KEY_SET_CONVERTER_TRIMMING = "setConverter.trimming";
	public static final String CONFIG_KEY_SET_CONVERTER_JOIN_SEPARATOR = "setConverter.joinSeparator";

	private ProviderFactoryUtils() {
		// Verhindert die Instanzierung dieser Utility-Klasse
	}

	/**
	 * Adds a trailing '/' only if it is missing, so 'a/b' and 'a/b/' both give 'a/b/'. An empty
	 * path throws from charAt(-1).
	 */
	static String appendPrefixSeparatorSafely(final String path) {
		if (path.charAt(path.length() - 1) == PREFIX_SEPARATOR) {
			return path;
		}

		return path + PREFIX_SEPARATOR;
	}

	/**
	 * Tries four sources in order, and the first one found wins. Configured values only get a
	 * trailing separator added.
	 */
	public static String deducePrefix(final String instanceName,
			final KeyValueConfiguration configuration,
			final String perInstancePrefix) {
		Arguments.require("instanceName", instanceName, Matchers.notNullValue());
		Arguments.require("configuration", configuration, Matchers.notNullValue());
		Arguments.require("perInstancePrefix", perInstancePrefix, Matchers.notNullValue());

		final String configuredPath = configuration.valueOf(
				CONFIG_KEY_PATH, null);

		if (configuredPath != null) {
			return appendPrefixSeparatorSafely(configuredPath);
		}

		// With perInstancePrefix '/passwords', the key looked up is 'path/passwords'.
		final String configuredPrefixPath = configuration.valueOf(
				CONFIG_KEY_PATH + perInstancePrefix, null);

		if (configuredPrefixPath != null) {
			return appendPrefixSeparatorSafely(configuredPrefixPath);
		}


		// For instance 'app' and perInstancePrefix '/passwords', the key is 'app/passwords'.
		final String configuredInstancePath = configuration.valueOf(
				instanceName + perInstancePrefix, null);

		if (configuredInstancePath != null) {
			return appendPrefixSeparatorSafely(configuredInstancePath);
		}


		// Only the per-instance prefix gets a trailing separator. The configuration prefix and the
		// instance name are joined as they are, for example 'cfg/' + 'app' + '/passwords/'.
		if (configuration instanceof PrefixedKeyValueConfiguration) {
			return ((PrefixedKeyValueConfiguration) configuration).prefix()
					+ instanceName
					+ appendPrefixSeparatorSafely(perInstancePrefix);
		}

		// Reached only when none of the three keys is set and the configuration carries no prefix
		// of its own.
		throw new IllegalArgumentException(
				"Der zu verwendende Pfad-Präfix ist weder konfiguriert, noch konnte dieser von der "
						+ "angegbenen Konfiguration übernommen werden.");
	}

	public static StringConverter<Set<String>> loadSetConverterFromConfiguration(
			final KeyValueConfiguration configuration, final boolean useDefault)
					throws ClassNotFoundException,
					InstantiationException,
					IllegalAccessException {

		// An explicit class name takes precedence, and the build, split, trimming and join keys
		// are then ignored.
		final String setConverterClass = configuration.valueOf(CONFIG_KEY_SET_CONVERTER_CLASS, null);

		if (setConverterClass != null) {
			return ClassLoadingUtils.createAssignableInstanceFromClassName(
					setConverterClass, StringConverter.class);
		}

		// Without useDefault, a converter is assembled only if setConverter.build is true.
		// Otherwise null is returned, which the key-value password provider treats as
		// single-password mode.
		if (!useDefault && !configuration.booleanValueOf(CONFIG_KEY_SET_CONVERTER_BUILD, false)) {
			return null;
		}

		// Split pattern and join separator are applied only when they are set, and otherwise the
		// builder's own defaults stay. Trimming is on unless it is configured to false.
		CollectionConverterBuilder<Set<String>> builder = CollectionConverterBuilder.forType(Set.class);

		final String splitPattern = configuration.valueOf(CONFIG_KEY_SET_CONVERTER_SPLIT_PATTERN, null);
		if (splitPattern != null) {
			builder = builder.withSplitPattern(splitPattern);
		}

		final boolean trimming = configuration.booleanValueOf(CONFIG_KEY_SET_CONVERTER_TRIMMING, true);
		builder = trimming ? builder.withTrimming() : builder.withoutTrimming();

		final String joinSeparator = configuration.valueOf(CONFIG_KEY_SET_CONVERTER_JOIN_SEPARATOR, null);
		if (joinSeparator != null) {
			builder = builder.withJoinSeparator(joinSeparator);
		}

		return builder.build();
	}
}
