package at.mimetor.security.servicesecurity.tokenbased;

/**
 * Ein Token einer bestimmten Authentifizierungsdomaene (Realm), welches einen bestimmten
 * Benutzernamen identifiziert.
 */
public interface RealmToken {

    /**
     * Name of the authentication domain; together with the username it identifies the token's
     * owner.
     */
    String realm();

    String username();

}
