/*
 * Holds one consumer's credentials as an immutable value: a username and password, a validity
 * window, a reference string, a mode, an active or inactive status and a set of roles. The
 * constructor rejects empty strings and null required values, so every getter except validUntil
 * returns a non-null value. validUntil is exposed as an Optional because a null end means the
 * credentials never expire. areValid and willBecomeValidAfter both judge the status and the window
 * against an instant the caller passes in, so their results depend only on that argument. equals
 * and hashCode cover the same eight fields.
 */
package at.mimetor.security.servicesecurity.identityprovider.ldap.credentials;

import at.mimetor.commons.lang.Arguments;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ConsumerCredentials {
	private final String username;

	private final String password;

	private final Instant validFrom;

	private final Instant validUntil;

	private final String itMapReference;

	private final String mode;

	private final Status status;
	
	private final Set<String> roles;

	public enum Status {
		ACTIVE, INACTIVE;

		/**
		 * Any text other than "active", after trimming and ignoring case, maps to INACTIVE, and so
		 * does null. For example " Active " gives ACTIVE and "disabled" gives INACTIVE.
		 */
		public static Status valueOfIgnoreCase(String statusText) {
			if (statusText != null
					&& ACTIVE.toString().equalsIgnoreCase(statusText.trim())) {
				return ACTIVE;
			}
			return INACTIVE;
		}
	}

    public ConsumerCredentials(
            String username,
            String password,
            Instant validFrom,
            Instant validUntil,
            String itMapReference,
            String mode,
            Status status,
            Set<String> roles) {
        this.username = Arguments.require(username, Arguments.Predicates::notEmpty, "username empty");
        this.password = Arguments.require(password, Arguments.Predicates::notEmpty, "password empty");
        this.validFrom = Objects.requireNonNull(validFrom, "validFrom");
        this.validUntil = validUntil;
        this.itMapReference = Arguments.require(itMapReference, Arguments.Predicates::notEmpty, "itMapReference empty");
        this.mode = Arguments.require(mode, Arguments.Predicates::notEmpty, "mode empty");
        this.status = Objects.requireNonNull(status, "status");
        // The given roles are copied into a new set and wrapped as unmodifiable. Later changes to
        // the caller's set therefore do not reach this object, and roles() cannot be used to
        // change it.
        this.roles = Collections.unmodifiableSet(new HashSet<>(Objects.requireNonNull(roles, "roles")));
    }

    /**
     * validFrom is inclusive and validUntil exclusive. With validFrom 10:00 and validUntil 12:00,
     * a now of 10:00 is valid and a now of 12:00 is not. An INACTIVE status gives false whatever
     * the window.
     */
    public boolean areValid(Instant now) {
        assert validFrom != null;
		final boolean isAfterValidFrom = validFrom.compareTo(now) <= 0;
		final boolean isBeforeValidUntil = validUntil == null || validUntil.compareTo(now) > 0;
		return status == Status.ACTIVE && isAfterValidFrom && isBeforeValidUntil;
	}

	/**
	 * Check if the credentials will become valid after a given instant.
	 * <p>
	 * This method returns also <em>false</em> if the credentials are currently and are also in
	 * the future invalid because they where defined in the past.
	 * 
	 * @param now the instant the check is evaluated
	 * @return true when the credentials are actually and/or in the future valid, false otherwise
	 */
	public boolean willBecomeValidAfter(Instant now) {
        // Only the end of the window is checked. An active entry whose validFrom lies after now
        // still counts, while one whose validUntil is at or before now does not.
        final boolean willBeValidInTheFuture = validUntil == null || validUntil.isAfter(now);
        return status == Status.ACTIVE && willBeValidInTheFuture;
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    public Instant validFrom() {
        return validFrom;
    }

    public Optional<Instant> validUntil() {
        return Optional.ofNullable(validUntil);
    }

    public String itMapReference() {
        return itMapReference;
    }

    public String mode() {
        return mode;
    }

    public Status status() {
        return status;
    }
    
    public Set<String> roles() {
    	return roles;
    }

    @Override
    public String toString() {
        return "Credentials{" + "username=" + username + ", password=" + password + ", validFrom=" + validFrom + ", validUntil=" + validUntil + ", itMapReference=" + itMapReference + ", mode=" + mode + ", status=" + status + ", roles=" + roles + '}';
    }
    
    @Override
    public int hashCode() {
        // Combines, in order, the same fields that equals compares, using the multiplier 61, so
        // equal objects give equal hashes.
        int hash = 3;
        hash = 61 * hash + Objects.hashCode(this.username);
        hash = 61 * hash + Objects.hashCode(this.password);
        hash = 61 * hash + Objects.hashCode(this.validFrom);
        hash = 61 * hash + Objects.hashCode(this.validUntil);
        hash = 61 * hash + Objects.hashCode(this.itMapReference);
        hash = 61 * hash + Objects.hashCode(this.mode);
        hash = 61 * hash + Objects.hashCode(this.status);
        hash = 61 * hash + Objects.hashCode(this.roles);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ConsumerCredentials other = (ConsumerCredentials) obj;
        if (!Objects.equals(this.username, other.username)) {
            return false;
        }
        if (!Objects.equals(this.password, other.password)) {
            return false;
        }
        if (!Objects.equals(this.validFrom, other.validFrom)) {
            return false;
        }
        if (!Objects.equals(this.validUntil, other.validUntil)) {
            return false;
        }
        if (!Objects.equals(this.itMapReference, other.itMapReference)) {
            return false;
        }
        if (!Objects.equals(this.mode, other.mode)) {
            return false;
        }
        // Status is an enum, so an identity comparison is enough here.
        if (this.status != other.status) {
            return false;
        }
        return Objects.equals(this.roles, other.roles);
    }
    
}
