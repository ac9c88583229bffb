/*
 * Stand-in for the maker's commons library (at.mimetor.commons), written from its callers in this
 * project.
 */
package at.mimetor.commons.lang;

import java.lang.reflect.InvocationTargetException;

public final class ClassLoadingUtils {

    private ClassLoadingUtils() {
    }

    /**
     * Loads the class through the thread's context class loader, falling back to this class's
     * loader, and calls its public no-argument constructor. A class not assignable to type throws
     * ClassCastException; a missing constructor or one that throws gives InstantiationException.
     */
    public static <T> T createAssignableInstanceFromClassName(String className, Class<T> type)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        final Class<?> loaded = Class.forName(className, true, classLoader());
        if (!type.isAssignableFrom(loaded)) {
            throw new ClassCastException(className + " is not assignable to " + type.getName());
        }
        try {
            return type.cast(loaded.getConstructor().newInstance());
        } catch (NoSuchMethodException | InvocationTargetException ex) {
            final InstantiationException failure = new InstantiationException("Cannot instantiate " + className);
            failure.initCause(ex instanceof InvocationTargetException ? ex.getCause() : ex);
            throw failure;
        }
    }

    private static ClassLoader classLoader() {
        final ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ClassLoadingUtils.class.getClassLoader();
    }
}
