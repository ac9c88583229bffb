/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.lang.function;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * Caches a function's results by a key derived from its argument: arguments with equal keys get
 * the result computed for the first of them. Thread-safe; a key is computed at most once while
 * the result is not null. Keys must not be null.
 */
public final class Memoized<T, R> implements Function<T, R> {

    private final Function<? super T, ? extends R> function;
    private final Function<? super T, ?> keyFunction;
    private final ConcurrentMap<Object, R> results = new ConcurrentHashMap<>();

    private Memoized(Function<? super T, ? extends R> function, Function<? super T, ?> keyFunction) {
        this.function = Objects.requireNonNull(function, "function");
        this.keyFunction = Objects.requireNonNull(keyFunction, "keyFunction");
    }

    public static <T, R> Memoized<T, R> of(Function<? super T, ? extends R> function, Function<? super T, ?> keyFunction) {
        return new Memoized<>(function, keyFunction);
    }

    @Override
    public R apply(T argument) {
        return results.computeIfAbsent(keyFunction.apply(argument), key -> function.apply(argument));
    }
}
