/*
 * Watches one file by registering a WatchService on its parent directory and calling the
 * notifiable when an event names that file. start() registers create, delete and modify events and
 * submits the observe loop to the given executor. stop() cancels the key and closes the service,
 * which ends the loop. The running flag is shared between the caller's thread and the executor
 * thread, and start and stop change it under the object's lock.
 */
package at.mimetor.security.servicesecurity.fileobserver;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NioFileObserver implements FileObserver {
	private static final Logger LOG = LoggerFactory.getLogger(NioFileObserver.class);

	private final Path absolutePath;
	private final Path relativePath;
	private final Path directory;
	private final FileChangeNotifiable notifiable;

	private WatchService watchService;
	private WatchKey watchKey;

	private volatile boolean running;

	NioFileObserver(Path filePath, FileChangeNotifiable notifiable) {
		absolutePath = filePath.toAbsolutePath();
		// A path without a parent, such as a file system root, is rejected here with
		// NullPointerException.
		directory = Objects.requireNonNull(absolutePath.getParent(), "expected file with parent directory " + filePath);
		// Watch events report names relative to the directory, so this is the bare file name; for
		// /etc/app/users.json it is users.json.
		relativePath = directory.relativize(absolutePath);
		this.notifiable = notifiable;
	}

	@Override
	public Future<?> start(ExecutorService executorService) throws IOException {
		LOG.info("Starting file observer of {}", absolutePath);
		synchronized (this) {
			if (running) {
				throw new IllegalStateException("Already running");
			}
			if (!Files.isDirectory(directory)) {
				throw new IOException("No a directory " + directory);
			}
			try {
				watchService = directory.getFileSystem().newWatchService();
				watchKey = directory.register(watchService,
						StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_DELETE,
						StandardWatchEventKinds.ENTRY_MODIFY);
			}
			catch (IOException ex) {
				// Releases whatever was already opened, so a failed start leaves nothing behind
				// and start can be called again.
				closeQuietly();
				throw ex;
			}
			// Set before submitting, so the loop's first check of running does not end it at once.
			running = true;
			return executorService.submit(this::observe);
		}
	}

	private void observe() {
		while (running) {
			try {
				// Blocks until events arrive; closing the service in stop() makes this throw
				// ClosedWatchServiceException.
				WatchKey key = watchService.take();
				try {
					handleKey(key);
				}
				finally {
					// re-arm the key so further events are delivered
					key.reset();
				}
			}
			catch (ClosedWatchServiceException ex) {
				LOG.debug("WatchService closed", ex);
				running = false;
				return;
			}
			catch (IOException | RuntimeException ex) {
				LOG.error("Handling of observed event failed", ex);
			}
			catch (InterruptedException ex) {
				LOG.debug("Got interrupted", ex);
				// An interrupt shuts the watcher down and then restores the thread's interrupt
				// flag.
				stopWithoutException();
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private void handleKey(WatchKey key) throws IOException {
		for (WatchEvent<?> event : key.pollEvents()) {
			if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
				// Overflow means events were lost; it carries no file name, so it is skipped.
				continue;
			}
			@SuppressWarnings("unchecked")
			WatchEvent<Path> pathEvent = (WatchEvent<Path>) event;
			if (relativePath.equals(pathEvent.context())) {
				notifiable.notifyOfChange();
				// Only one notification per key, even when several events in it name the file.
				return;
			}
		}
	}

	@Override
	public void stop() throws IOException {
		LOG.info("Stopping file observer of {}", absolutePath);
		synchronized (this) {
			// Calling stop when not running does nothing, so repeated calls are harmless.
			if (running) {
				running = false;
				watchKey.cancel();
				watchService.close();
			}
		}
	}

	private void stopWithoutException() {
		try {
			stop();
		}
		catch (IOException ex) {
			LOG.warn("Could stop", ex);
		}
	}

	private void closeQuietly() {
		try {
			if (watchKey != null) {
				watchKey.cancel();
			}
			if (watchService != null) {
				watchService.close();
			}
		}
		catch (IOException ex) {
			LOG.trace("Could not close", ex);
		}
	}
}
