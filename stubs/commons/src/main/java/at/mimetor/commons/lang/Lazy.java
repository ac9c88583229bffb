/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.lang;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A value loaded on the first get() and kept from then on. A loader that throws keeps nothing,
 * so the next get() tries again.
 */
public final class Lazy<T> implements Supplier<T> {

    private final Supplier<? extends T> loader;
    private boolean loaded;
    private T value;

    private Lazy(Supplier<? extends T> loader) {
        this.loader = loader;
    }

    public static <T> Loader<T> loadFrom(Supplier<? extends T> loader) {
        return new Loader<>(Objects.requireNonNull(loader, "loader"));
    }

    /**
     * Without synchronisation: threads racing on the first get() may each run the loader, and
     * each may see its own result.
     */
    @Override
    public T get() {
        if (!loaded) {
            value = loader.get();
            loaded = true;
        }
        return value;
    }

    /**
     * Second step of {@link Lazy#loadFrom}: chooses how the value is guarded.
     */
    public static final class Loader<T> {

        private final Supplier<? extends T> loader;

        private Loader(Supplier<? extends T> loader) {
            this.loader = loader;
        }

        public Lazy<T> andDoNotCareAboutThreadSafety() {
            return new Lazy<>(loader);
        }
    }
}
