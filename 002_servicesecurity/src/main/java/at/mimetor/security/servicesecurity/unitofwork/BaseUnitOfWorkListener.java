/*
 * Gives each listener callback an empty body, so a subclass overrides only the commit, rollback or
 * cleanup events it handles.
 */
package at.mimetor.security.servicesecurity.unitofwork;

/**
 * Basisklasse für Unit of Work Listener.
 */
public abstract class BaseUnitOfWorkListener implements UnitOfWorkListener {

    @Override
    public void onCommit(UnitOfWork uow) {
    }

    @Override
    public void onRollback(UnitOfWork uow, Throwable cause) {
    }

    @Override
    public void onCleanup(UnitOfWork uow) {
    }

}
