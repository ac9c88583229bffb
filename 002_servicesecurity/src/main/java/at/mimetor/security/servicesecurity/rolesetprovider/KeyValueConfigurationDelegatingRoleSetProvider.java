/*
 * Looks up a username as a key in a key-value configuration and turns the stored string into a
 * role set. When the converter is null, the raw value becomes the single role. Otherwise parsing
 * is left to the converter.
 */
package at.mimetor.security.servicesecurity.rolesetprovider;

import at.mimetor.commons.config.keyvalue.KeyValueConfiguration;
import at.mimetor.commons.lang.Arguments;
import at.mimetor.commons.stringconversion.StringConverter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hamcrest.Matchers;

final class KeyValueConfigurationDelegatingRoleSetProvider implements RoleSetProvider {
    private final KeyValueConfiguration configuration;
    private final StringConverter<Set<String>> setConverter;

    public KeyValueConfigurationDelegatingRoleSetProvider(KeyValueConfiguration configuration, StringConverter<Set<String>> setConverter) {
        this.configuration = Arguments.require("configuration", configuration, Matchers.notNullValue());
        // Unlike the configuration, the converter is not checked and may be null.
        this.setConverter = setConverter;
    }

    @Override
    public Set<String> rolesFor(String username) {
        // The null default tells a missing key apart from a stored value, so a username with no
        // entry gets an empty set.
        String value = configuration.valueOf(username, null);
        if ( value == null ) {
            return Collections.emptySet();
        }
        if ( setConverter == null ) {
            var result = new HashSet<String>(1);
            result.add(value);
            return Collections.unmodifiableSet(result);
        }
        return setConverter.convertFromString(value);
    }

}
