package at.mimetor.security.servicesecurity.unitofwork;

/**
 * Blueprint für einen UnitOfWork Listener.
 */
public interface UnitOfWorkListener {
    /**
     * Wird aufgerufen, wenn die Unit of Work commited wurde.
     * @param unitOfWork Die Unit of Work, auf die sich das Commit bezieht.
     */
    void onCommit(UnitOfWork unitOfWork);

    /**
     * Wird aufgerufen, wenn die Unit of Work zurückgerollt wurde.
     * @param unitOfWork Die Unit of Work, auf die sich das Rollback bezieht.
     * @param cause Der Grund für das Rollback oder {@code null}, wenn das Rollback durch einen
     *              expliziten Aufruf durchgeführt wurde.
     */
    void onRollback(UnitOfWork unitOfWork, Throwable cause);

    /**
     * Wird nach Abschluss der Unit of Work ausgelöst.
     * @param unitOfWork Die Unit of Work, auf die sich die Bereinigung bezieht.
     */
    void onCleanup(UnitOfWork unitOfWork);
}
