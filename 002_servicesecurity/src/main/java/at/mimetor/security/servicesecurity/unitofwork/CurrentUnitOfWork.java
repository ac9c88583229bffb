package at.mimetor.security.servicesecurity.unitofwork;

import at.mimetor.commons.lang.Arguments;

import org.hamcrest.Matchers;

/**
 * Utility-Klasse zum Ermitteln und Setzen der aktuellen Unit of Work im
 * aktuellen Thread.
 */
public final class CurrentUnitOfWork {
    /**
     * Each thread holds its own unit of work. It stays set until clear removes it, even after the
     * unit has stopped.
     */
    private static final ThreadLocal<UnitOfWork> CURRENT = new ThreadLocal<UnitOfWork>();

    /**
     * Initialisiert eine neue Instanz der {@link CurrentUnitOfWork} Klasse.
     */
    private CurrentUnitOfWork() {
        // verbergen
    }

    /**
     * Ermittelt, ob für den aktuellen Thread eine Unit of Work gestartet wurde.
     *
     * @return {@code true}, wenn aktuell eine UnitOfWork gestartet wurde,
     * andernfalls {@code false}.
     */
    public static boolean isStarted() {
        final UnitOfWork current = CURRENT.get();

        // A unit that is set but not yet started, or already stopped, counts as not started.
        return current != null && current.isStarted();
    }

    /**
     * Startet, wenn noch nicht gestartet, entweder eine noch nicht gestartete
     * UnitOfWork oder eine neue UnitOfWork.
     */
    public static void startIfNoneStarted() {
        final UnitOfWork current = CURRENT.get();

        // A unit that is set but not started is reused rather than replaced.
        if (current != null) {
            if (!current.isStarted()) {
                current.start();
            }
        } else {
            // unit of work setzen UND sofort starten
            final UnitOfWork newUoW = new DefaultUnitOfWork();
            set(newUoW);
            newUoW.start();
        }
    }

    /**
     * Ermittelt die UnitOfWork des aktuellen Threads.
     *
     * @return Die UnitOfWork des aktuellen Threads.
     */
    public static UnitOfWork get() {
        final UnitOfWork uow = CURRENT.get();

        if (uow == null) {
            throw new IllegalStateException("Es existiert keine Unit of Work fuer diesen Thread");
        }

        return uow;
    }

    /**
     * Weist dem aktuellen Thread eine UnitOfWork zu.
     *
     * @param uow Die UnitOfWork, die dem aktuellen Thread zugewiesen werden
     *            soll.
     */
    public static void set(UnitOfWork uow) {
        final UnitOfWork current = CURRENT.get();

        // Replacing is allowed only when no unit is set or the set one is not started.
        if (current != null && current.isStarted()) {
            throw new IllegalStateException("Es ist bereits eine Unit of Work gesetzt, die bereits gestartet wurde");
        }

        CURRENT.set(Arguments.require("uow", uow, Matchers.notNullValue()));
    }

    /**
     * Löscht die lokale UnitOfWork für den aktuellen Thread, sofern diese die
     * gleiche Identität (nicht über Equals) hat.
     *
     * @param uow Die UnitOfWork, die für den aktuellen Thread gelöscht werden
     *            soll.
     */
    public static void clear(UnitOfWork uow) {
        final UnitOfWork current = CURRENT.get();

        // Compares by identity, so a finished unit cannot clear a different unit set later on this
        // thread.
        if (current == uow) {
            clear();
        }
    }

    static void clear() {
        CURRENT.remove();
    }
}
