package at.mimetor.security.servicesecurity.unitofwork;

/**
 * Beschreibt das Interface für eine Unit of Work.
 */
public interface UnitOfWork {
    /**
     * Startet eine unbestätigte UnitOfWork.
     */
    void start();

    /**
     * Bestätigt die laufende UnitOfWork.
     */
    void commit();

    /**
     * Zurücksetzen der Unit of Work.
     * @param cause Der Grund für das Rollback.
     */
    void rollback(Throwable cause);

    /**
     * Ermittelt, ob die UnitOfWork gerade gestartet wurde.
     *
     * @return {@code true}, wenn die UnitOfWork gestartet wurde, andernfalls
     * {@code false}.
     */
    boolean isStarted();

    /**
     * Registriert den Listener einmalig für diese Unit of Work.
     * @param listener Der Listener, der einmalig informiert werden soll.
     */
    void registerListener(UnitOfWorkListener listener);
}
