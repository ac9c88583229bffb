/*
 * Checks that a file observer calls its callback when the watched file changes, even when another
 * file in the same folder changes in the same batch. It also checks that a running observer
 * refuses a second start and that stop ends the loop's future.
 */
package at.mimetor.security.servicesecurity.fileobserver;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileObserverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void changeOfTheObservedFileNotifiesAlsoAmongOtherChanges() throws Exception {
        final Path file = folder.newFile("observed.txt").toPath();
        final CountDownLatch changed = new CountDownLatch(1);
        final CountDownLatch loopMayRun = new CountDownLatch(1);
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // holds the observer loop back, so it gets both changes in one batch
            executor.submit(() -> loopMayRun.await(10, TimeUnit.SECONDS));
            final FileObserver observer = FileObserver.of(file, changed::countDown);
            // The single-thread executor runs the blocking task first, so the observer loop queued
            // behind it cannot begin until loopMayRun is released.
            final Future<?> loop = observer.start(executor);
            Files.writeString(folder.getRoot().toPath().resolve("other.txt"), "other");
            Files.writeString(file, "changed");
            // Gives both writes time to be recorded before the loop is let go.
            Thread.sleep(200);
            loopMayRun.countDown();

            assertTrue(changed.await(10, TimeUnit.SECONDS));
            // A second start while the loop runs is expected to throw IllegalStateException.
            assertThrows(IllegalStateException.class, () -> observer.start(executor));
            observer.stop();
            // Waiting on the future with a timeout shows that stop really ends the loop.
            loop.get(10, TimeUnit.SECONDS);
        } finally {
            // shutdownNow interrupts the blocking task if the test fails before loopMayRun is
            // counted down.
            executor.shutdownNow();
        }
    }
}
