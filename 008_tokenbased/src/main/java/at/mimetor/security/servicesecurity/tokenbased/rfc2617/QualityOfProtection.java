/*
 * Maps the two RFC 2617 qop tokens to constants; toString returns the token exactly as it goes
 * into the digest data.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617;

public enum QualityOfProtection {

    AUTH("auth"), AUTH_INT("auth-int");

    private final String stringValue;

    QualityOfProtection(String stringValue) {
        this.stringValue = stringValue;
    }

    public static QualityOfProtection fromString(String stringValue) {
        if (stringValue == null) {
            return null;
        }
        // Lowercasing lets "AUTH" match; null or an unknown token returns null rather than
        // throwing.
        stringValue = stringValue.toLowerCase();

        for (QualityOfProtection qop : values()) {
            if (qop.stringValue.equals(stringValue)) {
                return qop;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return this.stringValue;
    }

}
