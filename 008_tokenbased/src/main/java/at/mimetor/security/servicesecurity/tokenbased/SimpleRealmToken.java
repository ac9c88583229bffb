/*
 * Holds an immutable realm and username pair, both checked to be non-empty at construction, and
 * compares tokens by exactly those two values so they can serve as map keys or set members.
 */
package at.mimetor.security.servicesecurity.tokenbased;

import at.mimetor.commons.lang.Arguments;

public final class SimpleRealmToken implements RealmToken {

    private final String realm;
    private final String username;

    public SimpleRealmToken(final String realm, final String username) {
        this.realm = Arguments.require(realm, Arguments.Predicates::notEmpty, "realm empty");
        this.username = Arguments.require(username, Arguments.Predicates::notEmpty, "username empty");
    }

    @Override
    public String realm() {
        return realm;
    }

    @Override
    public String username() {
        return username;
    }

    @Override
    public int hashCode() {
        // Combines both fields with multiplier 53 from seed 7, i.e. 53 * (53 * 7 + realm hash) +
        // username hash, matching the fields that equals compares.
        int hash = 7;
        hash = 53 * hash + this.realm.hashCode();
        hash = 53 * hash + this.username.hashCode();
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class check, so only another SimpleRealmToken can be equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SimpleRealmToken other = (SimpleRealmToken) obj;
        if (!this.realm.equals(other.realm)) {
            return false;
        }
        return this.username.equals(other.username);
    }

}
