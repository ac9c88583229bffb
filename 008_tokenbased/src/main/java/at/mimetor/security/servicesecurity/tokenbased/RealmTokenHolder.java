package at.mimetor.security.servicesecurity.tokenbased;

/**
 * Implemented by objects from which a RealmToken can be obtained.
 */
public interface RealmTokenHolder {

    /**
     * @return der in diesem Objekt hinterlegte Token.
     */
    RealmToken realmToken();

}
