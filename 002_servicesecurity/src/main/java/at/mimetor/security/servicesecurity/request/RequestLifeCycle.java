/*
 * Keeps one registry of cleanup callbacks per thread, bound through a ThreadLocal and created
 * lazily the first time current() is called on that thread. Callers register callbacks under a
 * client class and name with onCleanupRun, and cleanup() runs them all and then removes the
 * binding. A thread that never calls cleanup() keeps its instance bound, together with every
 * callback registered on it.
 */
package at.mimetor.security.servicesecurity.request;

import at.mimetor.commons.lang.Arguments;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;

public final class RequestLifeCycle {

    private static final ThreadLocal<RequestLifeCycle> CURRENT = new ThreadLocal<>();
    private final ConcurrentMap<CompoundHandlerKey, CleanupCallback> cleanupCallbacks = new ConcurrentHashMap<>(8);

    
    private RequestLifeCycle() {

    }

    /**
     * Two calls on the same thread with no cleanup() between them return the same instance, so
     * callbacks registered through either call land in one map.
     */
    public static RequestLifeCycle current() {
        RequestLifeCycle current = CURRENT.get();
        if (current == null) {
            var newCurrent = new RequestLifeCycle();
            CURRENT.set(newCurrent);
            return newCurrent;
        }
        return current;
    }

    
    /**
     * Runs every registered callback, in no defined order, then unbinds the instance so the next
     * current() on this thread starts empty, even when a callback throws.
     */
    public void cleanup() {
        try {
            for ( var action : this.cleanupCallbacks.values() ) {
                action.cleanup();
            }
        } finally {
            CURRENT.remove();
        }
    }

    private static final Matcher<Object> NOT_NULL = Matchers.notNullValue();
    private static final Matcher<String> NOT_EMPTY_STRING = Matchers.not(Matchers.isEmptyOrNullString());
    
    /**
     * Uses putIfAbsent, so when a callback is already registered under an equal class and name,
     * the later callback is ignored and the first one stays. Each argument passes through
     * Arguments.require before the key is built.
     */
    public void onCleanupRun( Class<?> client, String name, CleanupCallback callback ) {
        cleanupCallbacks.putIfAbsent( 
                new CompoundHandlerKey(Arguments.require("client", client, NOT_NULL), 
                                       Arguments.require("name", name, NOT_EMPTY_STRING)), 
                Arguments.require("callback", callback, NOT_NULL) );
    }

    
    public static interface CleanupCallback {
        public void cleanup();
    }

    /**
     * Two keys are equal when both the client class and the name are equal. onCleanupRun checks
     * both fields before building a key, so hashCode and equals need no null checks.
     */
    private static class CompoundHandlerKey {

        private final Class<?> clientClass;
        private final String name;

        public CompoundHandlerKey(Class<?> clientClass, String name) {
            this.clientClass = clientClass;
            this.name = name;
        }

        @Override
        public int hashCode() {
            // Both fields go into hashCode and equals alike, which keeps the two consistent for
            // use as a ConcurrentHashMap key.
            int hash = 7;
            hash = 11 * hash + this.clientClass.hashCode();
            hash = 11 * hash + this.name.hashCode();
            return hash;
        }

        @Override
        public boolean equals( Object obj ) {
            if ( obj == null ) {
                return false;
            }
            if ( getClass() != obj.getClass() ) {
                return false;
            }
            final CompoundHandlerKey other = (CompoundHandlerKey) obj;
            
            return this.clientClass.equals(other.clientClass)
                    && this.name.equals(other.name);
        }

    }
}
