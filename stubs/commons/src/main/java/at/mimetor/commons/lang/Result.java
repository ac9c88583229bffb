/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.lang;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Either the value of a computation or the exception it threw.
 */
public final class Result<T> {

    private final T value;
    private final Exception failure;

    private Result(T value, Exception failure) {
        this.value = value;
        this.failure = failure;
    }

    /**
     * Runs the computation now. Any exception it throws, checked or not, becomes a failed result;
     * errors still propagate.
     */
    public static <T> Result<T> of(Callable<? extends T> computation) {
        Objects.requireNonNull(computation, "computation");
        try {
            return new Result<>(computation.call(), null);
        } catch (Exception ex) {
            return new Result<>(null, ex);
        }
    }

    /**
     * Runs the action only for a failed result; returns this result either way.
     */
    public Result<T> onFailure(Consumer<? super Exception> action) {
        if (failure != null) {
            action.accept(failure);
        }
        return this;
    }

    /**
     * The value as a stream of one element; empty for a failure or a null value.
     */
    public Stream<T> toStream() {
        return failure == null ? Stream.ofNullable(value) : Stream.empty();
    }

    @Override
    public String toString() {
        return failure == null ? "Result[" + value + "]" : "Result[failure " + failure + "]";
    }
}
