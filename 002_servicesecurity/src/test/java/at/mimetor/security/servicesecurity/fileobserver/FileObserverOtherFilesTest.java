package at.mimetor.security.servicesecurity.fileobserver;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileObserverOtherFilesTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aChangeOfAnotherFileInTheDirectoryDoesNotHideTheNextChangeOfTheObservedFile() throws Exception {
		final Path observed = folder.newFile("reload").toPath();
		final Semaphore changes = new Semaphore(0);
		final CountDownLatch busy = new CountDownLatch(1);
		final FileObserver observer = FileObserver.of(observed, () -> {
			changes.release();
			try {
				busy.await();
			} catch (final InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		});
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			observer.start(executor);
			Files.setLastModifiedTime(observed, FileTime.from(Instant.now()));
			assertTrue(changes.tryAcquire(10, TimeUnit.SECONDS));
			// while the first change is handled, another file and then the observed one change: one batch of events
			Files.write(observed.resolveSibling("credentials.backup"), new byte[] {1});
			Files.setLastModifiedTime(observed, FileTime.from(Instant.now().plusSeconds(1)));
			busy.countDown();
			assertTrue(changes.tryAcquire(10, TimeUnit.SECONDS));
		} finally {
			observer.stop();
			executor.shutdownNow();
		}
	}
}
