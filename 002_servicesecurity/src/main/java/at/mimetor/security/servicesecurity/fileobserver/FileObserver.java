package at.mimetor.security.servicesecurity.fileobserver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Observes a single file by watching its parent directory.
 */
public interface FileObserver {

    /**
     * Tries to start the observation on the watched file.
     *
     * @param executor the executor running the observation
     * @return a Future to control this task
     * @throws IOException          for an IO error not related to the watched file
     *                              (e.g. when being not able to register watcher on the file's directory)
     * @throws IllegalStateException when being already started
     */
    Future<?> start(ExecutorService executor) throws IOException;

    /**
     * Stops the observer.
     */
    void stop() throws IOException;

    /**
     * Creates a new FileObserver for the given file. The created observer is not started.
     *
     * @param filePath   the watched file
     * @param notifiable the notification target
     * @return the file observer (not started)
     */
    static FileObserver of(Path filePath, FileChangeNotifiable notifiable) {
        // Relative paths are made absolute here at creation; a path without a parent throws
        // NullPointerException.
        return new NioFileObserver(filePath, notifiable);
    }
}
