package at.mimetor.security.servicesecurity.tokenbased.rfc2617;

import at.mimetor.security.servicesecurity.tokenbased.RealmTokenHolder;

public interface RFC2617Request extends RealmTokenHolder {

    String method();

    String algorithm();

    String response();

    String cnonce();

    String nonce();

    /**
     * Raw nc value as sent. RequestNonce parses it as hexadecimal, so "0000000a" is 10.
     */
    String nonceCount();

    String digestURI();

    QualityOfProtection qop();

    /**
     * Es ist möglich einen bereits berechneten A2-Hash zu übergeben. Sollte ein Wert != null übergeben werden, wird dieser bei weiteren Berechnungen
     * verwendet.
     * 
     */
    String precomputedA2Hash();

}
