/*
 * Tests the per-thread request life cycle. current returns the same instance until cleanup, and
 * cleanup runs the first callback registered for each pair of client class and name and then
 * unbinds. After that, the next current call returns a fresh instance, even when a callback threw.
 */
package at.mimetor.security.servicesecurity.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class RequestLifeCycleTest {

    @Test
    public void cleanupRunsTheFirstCallbackOfEachClientAndNameThenUnbinds() {
        final List<String> ran = new java.util.ArrayList<>();
        final RequestLifeCycle current = RequestLifeCycle.current();
        assertSame(current, RequestLifeCycle.current());

        current.onCleanupRun(getClass(), "mdc", () -> ran.add("first"));
        // A second registration for the same client and name is ignored, so "second" never runs.
        current.onCleanupRun(getClass(), "mdc", () -> ran.add("second"));
        current.onCleanupRun(String.class, "mdc", () -> ran.add("other client"));
        current.onCleanupRun(getClass(), "other", () -> ran.add("other name"));
        current.cleanup();
        assertEquals(3, ran.size());
        // Compared as a set because the order in which callbacks run is not asserted.
        assertEquals(Set.of("first", "other client", "other name"), new HashSet<>(ran));

        final RequestLifeCycle next = RequestLifeCycle.current();
        assertNotSame(current, next);
        // The new instance has no callbacks, so its cleanup adds nothing.
        next.cleanup();
        assertEquals(3, ran.size());
    }

    @Test
    public void aThrowingCallbackStillUnbindsTheInstance() {
        final List<String> ran = new java.util.ArrayList<>();
        RequestLifeCycle.current().onCleanupRun(getClass(), "mdc", () -> {
            throw new IllegalStateException("callback failed");
        });
        // The callback's exception escapes cleanup.
        assertThrows(IllegalStateException.class, RequestLifeCycle.current()::cleanup);

        // The fresh instance holds none of the failed request's callbacks.
        RequestLifeCycle.current().onCleanupRun(getClass(), "mdc", () -> ran.add("next request"));
        RequestLifeCycle.current().cleanup();
        assertEquals(List.of("next request"), ran);
    }
}
