package at.mimetor.security.servicesecurity.fileobserver;

/**
 * Called on the observer's executor thread when the watched file changes.
 */
public interface FileChangeNotifiable {

    /**
     * Notifies about modification of a watched file.
     */
    void notifyOfChange();
}
