/*
 * Tests a unit of work bound to the current thread and how it notifies its listeners. On commit,
 * each distinct listener is told once, and all are then cleaned up after the thread binding is
 * gone. A listener that throws during commit turns the commit into a rollback carrying that
 * exception, which commit rethrows.
 */
package at.mimetor.security.servicesecurity.unitofwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class CurrentUnitOfWorkTest {

    private final List<String> events = new ArrayList<>();

    /**
     * Clears the thread after each test so a unit of work left bound by a failed test cannot leak
     * into the next one.
     */
    @After
    public void clearThread() {
        CurrentUnitOfWork.clear();
    }

    /**
     * Records each callback under the listener's name; onCleanup also records whether a unit of
     * work is still started, which shows whether the thread binding is already gone.
     */
    private UnitOfWorkListener listener(final String name, final RuntimeException commitFailure) {
        return new BaseUnitOfWorkListener() {
            @Override
            public void onCommit(final UnitOfWork uow) {
                events.add(name + " commit");
                if (commitFailure != null) {
                    throw commitFailure;
                }
            }

            @Override
            public void onRollback(final UnitOfWork uow, final Throwable cause) {
                events.add(name + " rollback " + cause.getMessage());
            }

            @Override
            public void onCleanup(final UnitOfWork uow) {
                events.add(name + " cleanup, started " + CurrentUnitOfWork.isStarted());
            }
        };
    }

    @Test
    public void commitNotifiesEachListenerOnceThenClearsTheThread() {
        final UnitOfWork uow = new DefaultUnitOfWork();
        CurrentUnitOfWork.set(uow);
        // The second startIfNoneStarted keeps the unit of work already set instead of replacing
        // it.
        CurrentUnitOfWork.startIfNoneStarted();
        CurrentUnitOfWork.startIfNoneStarted();
        assertSame(uow, CurrentUnitOfWork.get());
        assertTrue(CurrentUnitOfWork.isStarted());
        // Setting another unit of work while one is bound is expected to fail.
        assertThrows(IllegalStateException.class, () -> CurrentUnitOfWork.set(new DefaultUnitOfWork()));

        final UnitOfWorkListener a = listener("a", null);
        uow.registerListener(a);
        // The same listener registered twice is expected to be notified only once.
        uow.registerListener(a);
        uow.registerListener(listener("b", null));
        uow.commit();

        // Every commit runs before any cleanup, and by cleanup time the thread no longer has a
        // started unit of work.
        assertEquals(List.of("a commit", "b commit", "a cleanup, started false", "b cleanup, started false"), events);
        assertFalse(CurrentUnitOfWork.isStarted());
        assertThrows(IllegalStateException.class, CurrentUnitOfWork::get);
    }

    @Test
    public void failingCommitListenerTurnsTheCommitIntoARollback() {
        CurrentUnitOfWork.startIfNoneStarted();
        final UnitOfWork uow = CurrentUnitOfWork.get();
        final RuntimeException failure = new IllegalStateException("kaputt");
        uow.registerListener(listener("a", failure));

        // Commit rethrows the very exception object the listener threw, and the rollback receives
        // it as its cause.
        assertSame(failure, assertThrows(IllegalStateException.class, uow::commit));
        assertEquals(List.of("a commit", "a rollback kaputt", "a cleanup, started false"), events);
        assertThrows(IllegalStateException.class, CurrentUnitOfWork::get);
    }
}
