/*
 * Records whether a nonce has been used and when, so a repeat inside the lifetime window is
 * rejected as a replay. validateRequest stamps the first use with the given time, and it throws on
 * later calls until the lifetime no longer contains that time; then the entry is reset and the
 * request counts as a fresh first use. Serialization goes through Memento, which keeps only the
 * nonce and creation time.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

import at.mimetor.security.servicesecurity.timestamp.Interval;
import at.mimetor.security.servicesecurity.tokenbased.TokenNotAuthenticException;
import at.mimetor.security.servicesecurity.tokenbased.nonce.Nonce;
import at.mimetor.security.servicesecurity.tokenbased.nonce.store.ExpiringNonceStatusValue;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

final class UsedNonce implements ExpiringNonceStatusValue, Serializable {

  private static final long serialVersionUID = 1L;
  private final Nonce nonce;
  private Instant created;
  private boolean wasUsed = false;
  
  UsedNonce(Nonce nonce) {
    this.nonce = Objects.requireNonNull(nonce, "nonce");
  }
  
 
  /**
   * Used only by Memento.readResolve; a non-null creation time restores the entry as used.
   */
  private UsedNonce(Nonce nonce, Instant created){
      this.nonce = nonce;
      this.created = created;
      this.wasUsed = (created != null);
  }

  /**
   * The nonce is accepted when it is unused or its recorded use has expired, and in both cases the
   * given time becomes the new creation time.
   */
  public void validateRequest(Interval nonceLifetime, Instant now) throws TokenNotAuthenticException {
    if (wasUsed) {
      if (!isExpired(nonceLifetime, now)) {
        throw new TokenNotAuthenticException("Replay erhalten");
      }
      // An expired entry lets this request through and is reset, and this request is recorded
      // as its new first use.
      markAsUnused();
    }
    created = now;
    wasUsed = true;
  }

  private void markAsUnused(){
    created = null;
    wasUsed = false;
  }
  
  @Override
  public boolean isExpired(Interval lifetime, Instant now) {
    // A null creation time counts as expired, so a fresh entry reports expired.
    return (created == null) || !lifetime.contains(created, now);
  }
  
  // Serialization proxy: the used flag is derived from the creation time on deserialization
  Object writeReplace(){
      return new Memento(this.nonce, this.created);
  }
  
  private static class Memento implements Serializable {

      private static final long serialVersionUID = 1L;
      private final Nonce nonce;
      private final Instant created;

      Memento(Nonce nonce, Instant created) {
          this.nonce = nonce;
          this.created = created;
      }

      Object readResolve() {
          return new UsedNonce(nonce, created);
      }

  }

    @Override
    public int hashCode() {
        // The used flag is left out because every state reached here has it true exactly when the
        // creation time is non-null.
        int hash = 5;
        hash = 61 * hash + (this.nonce != null ? this.nonce.hashCode() : 0);
        hash = 61 * hash + (this.created != null ? this.created.hashCode() : 0);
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
        if (!Objects.equals(this.nonce, other.nonce)) {
            return false;
        }
        if (!Objects.equals(this.created, other.created)) {
            return false;
        }
        return true;
    }


}
