/*
 * Tracks the use of one nonce: its count history through a UsedNonceCount and the time of its last
 * accepted request. validateRequest is the only mutator. It rejects a used nonce once it has
 * expired, passes the count to usedCount.mark and then stamps the time. Expiry is measured from
 * the last accepted request, so each accepted request extends the nonce's life.
 */
package at.mimetor.security.servicesecurity.tokenbased.rfc2617;

import at.mimetor.security.servicesecurity.timestamp.Interval;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.ExpiringNonceStatusValue;
import at.mimetor.security.servicesecurity.tokenbased.rfc2617.noncecount.UsedNonceCount;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

final class UsedNonce implements ExpiringNonceStatusValue, Serializable {

    private static final long serialVersionUID = 1L;

    private final String nonce;
    private final UsedNonceCount usedCount;
    private Instant lastRequestTimestamp;
    private boolean wasUsed = false;

    UsedNonce(String nonce, UsedNonceCount usedNonceCount) {
        this.nonce = nonce;
        this.usedCount = usedNonceCount;
    }

    @Override
    public boolean isExpired(Interval nonceLifetime, Instant now) {
        // An entry that was never used counts as expired, which is why validateRequest also
        // requires wasUsed before rejecting it.
        return lastRequestTimestamp == null || !nonceLifetime.contains(lastRequestTimestamp, now);
    }

    public void validateRequest(RequestNonce requestNonce, Interval nonceLifetime, Instant now)
            throws TokenNotAuthenticException {

        if (this.wasUsed && isExpired(nonceLifetime, now)) {
            throw new TokenNotAuthenticException("Nonce ist abgelaufen");
        }
        // mark runs before the timestamp is updated, so if it throws, the last request time and
        // wasUsed stay unchanged.
        usedCount.mark(requestNonce.nonceCount);
        markAsUsedAt(now);
    }

    private void markAsUsedAt(Instant now) {
        this.lastRequestTimestamp = now;
        this.wasUsed = true;
    }

    /**
     * The hash covers mutable fields, so an entry's hash changes after each validateRequest.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + Objects.hashCode(this.nonce);
        hash = 17 * hash + Objects.hashCode(this.usedCount);
        hash = 17 * hash + Objects.hashCode(this.lastRequestTimestamp);
        hash = 17 * hash + (this.wasUsed ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UsedNonce other = (UsedNonce) obj;

        if (this.wasUsed != other.wasUsed) {
            return false;
        }
        if (!Objects.equals(this.nonce, other.nonce)) {
            return false;
        }
        if (!Objects.equals(this.usedCount, other.usedCount)) {
            return false;
        }
        return Objects.equals(this.lastRequestTimestamp, other.lastRequestTimestamp);
    }

}
