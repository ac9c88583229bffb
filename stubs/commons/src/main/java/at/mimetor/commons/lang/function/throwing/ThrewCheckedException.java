/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.lang.function.throwing;

import java.util.Objects;

/**
 * Carries a checked exception through code that allows only unchecked ones.
 */
public final class ThrewCheckedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ThrewCheckedException(Exception checkedCause) {
        super(Objects.requireNonNull(checkedCause, "checkedCause").getMessage(), checkedCause);
    }

    /**
     * The wrapped exception as the type the caller expects, ready to be rethrown. If it is of
     * another type, an IllegalStateException with it as cause is thrown instead.
     */
    public <E extends Exception> E checkedCauseAs(Class<E> type) {
        final Throwable cause = getCause();
        if (type.isInstance(cause)) {
            return type.cast(cause);
        }
        throw new IllegalStateException("Unexpected checked exception " + cause, cause);
    }
}
