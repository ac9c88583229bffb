/*
 * Tracks a started flag and a queue of distinct listeners. Commit or rollback first runs the
 * matching listener callbacks, then clears the flag, removes this instance as the thread's current
 * unit of work and finally notifies cleanup. Start must come before commit or rollback, and once
 * either finishes the instance can be started again.
 */
package at.mimetor.security.servicesecurity.unitofwork;

import at.mimetor.commons.lang.Arguments;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.hamcrest.Matchers;

final class DefaultUnitOfWork implements UnitOfWork {
    /**
     * Duplicates are filtered by equals in registerListener; the concurrent queue's iterator does
     * not fail if a listener is added while callbacks are running.
     */
    private final Queue<UnitOfWorkListener> listeners;
    private boolean started;

    DefaultUnitOfWork() {
        this.listeners = new ConcurrentLinkedQueue<UnitOfWorkListener>();
    }

    @Override
    public void start() {
        if (started) { throw new IllegalStateException("Unit of work bereits gestartet"); }

        started = true;
    }

    @Override
    public void commit() {
        ensureStarted();

        try {
            for (UnitOfWorkListener listener : listeners) {
                listener.onCommit(this);
            }

            stopAndClearCurrent();
            notifyListenersOfCleanup();
        } catch (RuntimeException ex) {
            // A failing onCommit listener turns the commit into a rollback with that exception as
            // the cause; a failing onCleanup listener comes after the stop, so its exception passes
            // on without a rollback.
            if (isStarted()) {
                rollback(ex);
            }

            throw ex;
        }
    }

    @Override
    public void rollback(Throwable cause) {
        ensureStarted();

        try {
            for (UnitOfWorkListener listener : listeners) {
                listener.onRollback(this, cause);
            }
        } finally {
            // Runs even when an onRollback listener throws, so the unit of work always ends
            // stopped while that listener's exception still propagates.
            stopAndClearCurrent();
            notifyListenersOfCleanup();
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    private void ensureStarted() {
        if (!isStarted()) { throw new IllegalStateException("Unit of Work nicht gestartet"); }
    }

    private void stopAndClearCurrent() {
        started = false;

        CurrentUnitOfWork.clear(this);
    }

    private void notifyListenersOfCleanup() {
        for (UnitOfWorkListener listener : listeners) {
            listener.onCleanup(this);
        }
    }

    @Override
    public void registerListener(UnitOfWorkListener listener) {
        Arguments.require("listener", listener, Matchers.notNullValue());

        // Registering an equal listener twice keeps one entry, so each listener is notified once
        // per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
