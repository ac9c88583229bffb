/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.factory;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;

/**
 * Creates a named instance from a configuration.
 */
@FunctionalInterface
public interface NameAndConfigurationBasedFactory<T> {

    T createInstance(String name, KeyValueConfiguration configuration) throws UnsupportedConfigurationException;
}
