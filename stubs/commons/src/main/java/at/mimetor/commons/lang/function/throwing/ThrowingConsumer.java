/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.lang.function.throwing;

import java.util.function.Consumer;

/**
 * A consumer that may throw the checked exception E.
 */
@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception> {

    void accept(T value) throws E;

    /**
     * A plain Consumer running this one. Unchecked exceptions pass unchanged; a checked one is
     * wrapped in ThrewCheckedException, from which checkedCauseAs takes it back out.
     */
    default Consumer<T> toUnchecked() {
        return value -> {
            try {
                accept(value);
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new ThrewCheckedException(ex);
            }
        };
    }
}
