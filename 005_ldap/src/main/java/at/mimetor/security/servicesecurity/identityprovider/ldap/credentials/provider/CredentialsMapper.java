/*
 * Turns the attributes of one LDAP entry into ConsumerCredentials. map hands the whole conversion,
 * which can throw, to Result.of, so callers receive a Result rather than a checked
 * NamingException. The password attribute is chosen by the access type of the access credentials.
 * It is decrypted with a cipher that combines RSA, using their key pair, with Base64. Timestamps
 * are parsed in the zone given to of.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.provider;

import at.mimetor.commons.lang.Result;
import at.mimetor.commons.stringdecoding.timestamp.StringToTimestamp;
import at.mimetor.security.servicesecurity.identityprovider.ldap.credentials.ConsumerCredentials;
import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.AccessCredentials;
import at.mimetor.security.servicesecurity.identityprovider.ldap.crypto.binarycipher.BinaryCipher;

import java.nio.charset.Charset;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

final class CredentialsMapper {

    private static final String ATTR_PREFIX = "x-at-itsv-wssec-";

    private static final String ATTR_USERNAME = ATTR_PREFIX + "UserName";

    private static final String ATTR_CONS_PW = ATTR_PREFIX + "ConsumerEncodedPassword";

    private static final String ATTR_PROV_PW = ATTR_PREFIX + "ProviderEncodedPassword";

    private static final String ATTR_ITMAP_PW = ATTR_PREFIX + "ItMapEncodedPassword";

    private static final String ATTR_VALID_FROM = ATTR_PREFIX + "ValidFromTS";

    private static final String ATTR_VALID_UNTIL = ATTR_PREFIX + "ValidToTS";

    private static final String ATTR_ITMAP_REF = ATTR_PREFIX + "ItMapRef";

    /**
     * Public because the provider also searches by this attribute, matching it against the
     * configured mode.
     */
    public static final String ATTR_MODE = ATTR_PREFIX + "Mode";

    private static final String ATTR_STATUS = ATTR_PREFIX + "Status";
    
    private static final String ATTR_ROLES = ATTR_PREFIX + "Role";

    /**
     * Used both to turn the stored password text into bytes for decryption and to decode the
     * decrypted bytes back into text.
     */
    public static final Charset PASSWORD_CHARSET = Charset.forName("UTF-8");

    private final StringToTimestamp stringToTimestamp;

    private final AccessCredentials accessCredentials;

    private final BinaryCipher passwordCipher;
    
	private static final String TIMESTAMP_PATTERN = "yyyyMMddHHmmss.SSS";

    private CredentialsMapper(AccessCredentials accessCredentials, ZoneId zoneId) {
        this.accessCredentials = accessCredentials;
        passwordCipher = BinaryCipher.rsa(accessCredentials.getPrivateKey(), accessCredentials.getPublicKey()).andThen(BinaryCipher.base64());
        // Only the first 18 characters, the length of the pattern, are parsed, so any suffix after
        // the milliseconds, such as a trailing zone letter, is dropped. A value shorter than 18
        // characters makes substring throw. The formatter is built anew on each decode.
        stringToTimestamp = (String string) -> StringToTimestamp.adapt(DateTimeFormatter.ofPattern(TIMESTAMP_PATTERN).withZone(zoneId)).apply(string.substring(0, TIMESTAMP_PATTERN.length()));
    }

    static CredentialsMapper of(AccessCredentials accessCredentials, ZoneId zoneId) {
        return new CredentialsMapper(accessCredentials, zoneId);
    }

    public Result<ConsumerCredentials> map(Attributes values) {
        return Result.of(() -> failableMapCredentialsFrom(values));
    }

    private ConsumerCredentials failableMapCredentialsFrom(Attributes values) throws NamingException {
        // Required attributes are read first, so the first absent one decides the error. An absent
        // status is allowed and yields INACTIVE, and absent roles yield an empty set.
        final String techUser = singleRequiredValueAsString(values, ATTR_USERNAME);
        final String itMapRef = singleRequiredValueAsString(values, ATTR_ITMAP_REF);
        final String mode = singleRequiredValueAsString(values, ATTR_MODE);
		final String status = singleValueAsString(values, ATTR_STATUS);
		final Set<String> roles = valuesAsSetOfStrings(values, ATTR_ROLES);
        // An access type with no password attribute, or an entry lacking the attribute for this
        // type, ends in NoSuchElementException before any timestamp is parsed.
        final String decodedPassword = Optional
        		.ofNullable(encodedPassword(values))
                .map(this::decryptPassword)
                .orElseThrow(() -> new NoSuchElementException("No password set"));
        final String validFromString = singleRequiredValueAsString(values, ATTR_VALID_FROM);
        final String validUntilString = singleValueAsString(values, ATTR_VALID_UNTIL);
		final Instant validFrom = stringToTimestamp.decode(validFromString);
        // A missing or empty end timestamp becomes null, which ConsumerCredentials treats as never
        // expiring.
        final Instant validUntil = (validUntilString == null || validUntilString.isEmpty())
				? null
				: stringToTimestamp.decode(validUntilString);
        return new ConsumerCredentials(
				techUser, decodedPassword, validFrom, validUntil, itMapRef, mode, ConsumerCredentials.Status.valueOfIgnoreCase(status), roles);
    }

    private String decryptPassword(String password) {
        return new String(passwordCipher.decrypt(password.getBytes(PASSWORD_CHARSET)), PASSWORD_CHARSET);
    }

    private String encodedPassword(Attributes values) throws NamingException {
        // Each access type reads its own password attribute, so the same entry yields a different
        // password depending on which party the access credentials represent.
        switch (accessCredentials.getAccessType()) {
            case SERVICE_CONSUMER:
                return singleValueAsString(values, ATTR_CONS_PW);
            case SERVICE_PROVIDER:
                return singleValueAsString(values, ATTR_PROV_PW);
            case ITMAP:
                return singleValueAsString(values, ATTR_ITMAP_PW);
            default:
                return null;

        }
    }

    /**
     * Accepts exactly one value: an attribute with two values fails with "had not one but 2
     * values". The cast means a non-String value fails with ClassCastException.
     */
    private static String singleValueAsString(Attribute attribute) throws NamingException {
		if (attribute.size() == 1) {
			return (String) attribute.get(0);
		} else {
			throw new IllegalArgumentException("Attribute " + attribute.getID()
					+ " had not one but " + attribute.size() + " values");
		}
	}
    
    /**
     * Unlike the two-argument lookup below, an absent attribute here is an error rather than null.
     */
    private static String singleRequiredValueAsString(Attributes attributes, String name) throws NamingException {
    	final Attribute attribute = attributes.get(name);
    	if (attribute != null) {
			return singleValueAsString(attribute);
		}
        throw new NoSuchElementException("Required Attribute " + name + " not found");
    }

    private static String singleValueAsString(Attributes attributes, String name) throws NamingException {
		final Attribute attribute = attributes.get(name);
		if (attribute != null) {
			return singleValueAsString(attribute);
		} else {
			return null;
		}
	}

	/**
	 * Collects every value of a multi-valued attribute. Duplicates collapse into one entry, and an
	 * absent attribute gives an empty set.
	 */
	private static Set<String> valuesAsSetOfStrings(Attributes attributes, String name) throws NamingException {
		final Attribute attribute = attributes.get(name);
		if (attribute == null) {
			return Collections.emptySet();
		}
		final int size = attribute.size();
		final Set<String> result = new HashSet<>(size);
		for (int i = 0; i < size; i++) {
			result.add((String) attribute.get(i));
		}
		return Collections.unmodifiableSet(result);
	}
}
