/*
 * Runs all diagnostic work on one daemon thread, so periodic sampling, retention and user requests
 * never overlap. Quick samples are collected under the work directory, handed to
 * FaultHistory.retain and deleted. User requests place at most one archive in the exports
 * directory and return its path through a Future. A new request is refused until the previous one
 * has finished and its export has been released or has expired after ten minutes. The constructor
 * sets up the directories and purges leftovers before it schedules anything.
 */
package au.com.quavilio.diagnostics;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Serialized private-storage diagnostic sampling and transient exports. */
public final class DiagnosticService implements AutoCloseable {
    /**
     * Receives only a phase name and an exception's simple class name, and is called on the worker
     * thread.
     */
    public interface Observer {
        void failed(String phase, String reason);
    }

    /**
     * A single thread makes the scheduled and submitted tasks run strictly one after another; the
     * daemon flag lets the process exit without calling close.
     */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "controller-diagnostics");
                thread.setDaemon(true);
                return thread;
            });
    private final Path work;
    private final Path exports;
    private final DiagnosticCollector collector;
    private final FaultHistory history;
    private final int api;
    private final Map<String, String> identity;
    private final Observer observer;
    /**
     * The most recent user request; requireIdle uses it to allow only one outstanding request.
     */
    private Future<Path> request;
    /**
     * Non-null while periodic sampling is scheduled; guarded by this object's monitor.
     */
    private ScheduledFuture<?> sampler;

    /**
     * Pruning, purging work and expiring exports all run before any task is scheduled, so
     * leftovers from an earlier process are gone before new collections start.
     */
    public DiagnosticService(Path root, DiagnosticCollector collector,
                             FaultHistory.Policy policy, int androidApi,
                             Map<String, String> identity, Observer observer)
            throws IOException {
        this.collector = collector;
        this.api = androidApi;
        this.identity = new HashMap<>(identity);
        this.observer = observer;
        work = root.resolve("work");
        exports = root.resolve("exports");
        Files.createDirectories(work);
        Files.createDirectories(exports);
        history = new FaultHistory(root.resolve("history"), policy);
        history.prune(System.currentTimeMillis());
        cleanup(work);
        expireExports();
        // Retention runs every ten minutes after a ten-minute delay; failures go to the observer
        // and do not cancel the schedule.
        worker.scheduleWithFixedDelay(() -> {
            try {
                history.prune(System.currentTimeMillis());
                expireExports();
            } catch (IOException exception) {
                observer.failed("retention",
                        exception.getClass().getSimpleName());
            }
        }, 10, 10, TimeUnit.MINUTES);
    }

    /**
     * The period must be 120000 to 600000 ms; each run is a QUICK_LOGS collection.
     */
    public synchronized void startSampling(long periodMillis) {
        // Scheduled collection stays low-rate.
        if (periodMillis < 120000 || periodMillis > 600000) {
            throw new IllegalArgumentException("Sample every 2–10 minutes");
        }
        // A second call while sampling is running is ignored, including its new period.
        if (sampler != null) return;
        sampler = worker.scheduleWithFixedDelay(() -> {
            try {
                // The sample is written into work, the same root that the constructor purges, and
                // is deleted after retain whether or not retain succeeds.
                Path sample = collector.collect(work,
                        DiagnosticCollector.Mode.QUICK_LOGS, api, identity);
                try {
                    history.retain(sample, System.currentTimeMillis());
                } finally {
                    Files.deleteIfExists(sample);
                }
            } catch (Exception exception) {
                observer.failed("sample", exception.getClass().getSimpleName());
            }
        }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopSampling() {
        if (sampler != null) {
            sampler.cancel(false);
            sampler = null;
        }
    }

    /**
     * Runs a full or quick collection on the worker and moves the archive into exports; the Future
     * yields the export path or the collection's exception.
     */
    public synchronized Future<Path> collect(
            DiagnosticCollector.Mode mode) {
        requireIdle();
        request = worker.submit(() -> {
            Path source = collector.collect(work, mode, api, identity);
            Path target;
            try {
                try {
                    // A history failure is reported but does not stop the export.
                    history.retain(source, System.currentTimeMillis());
                } catch (IOException exception) {
                    observer.failed("history-retention",
                            exception.getClass().getSimpleName());
                }
                target = exports.resolve(source.getFileName());
                Files.move(source, target);
            } finally {
                // After a successful move this finds nothing; if the move fails, it keeps the
                // archive from staying in work.
                Files.deleteIfExists(source);
            }
            return target;
        });
        return request;
    }

    public synchronized Future<Path> faultHistory() {
        requireIdle();
        request = worker.submit(() -> history.export(
                exports, System.currentTimeMillis()));
        return request;
    }

    /**
     * The Future's value is always null and only signals completion or failure.
     */
    public synchronized Future<Path> preserveIncident() {
        requireIdle();
        request = worker.submit(() -> {
            history.preserveIncident(System.currentTimeMillis());
            return null;
        });
        return request;
    }

    /**
     * Throws IllegalStateException if a request is still running, or if exports still holds a file
     * after stale ones have been expired.
     */
    private void requireIdle() {
        if (request != null && !request.isDone()) {
            throw new IllegalStateException("Diagnostic request already active");
        }
        // A previous export must be released before a new request starts;
        // expiry only removes stale exports.
        try {
            expireExports();
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot inspect diagnostic exports", exception);
        }
        try (DirectoryStream<Path> existing =
                     Files.newDirectoryStream(exports)) {
            // Any remaining entry blocks the request, even one that the expiry pass skipped
            // because it is not a regular file.
            if (existing.iterator().hasNext()) {
                throw new IllegalStateException(
                        "Previous diagnostic export must be released after upload");
            }
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Cannot inspect diagnostic exports", exception);
        }
    }

    /**
     * Deletes regular files whose modification time is more than ten minutes old or in the future;
     * links and directories are left alone. Synchronized so that retention on the worker and a
     * request's check never expire the same file at once.
     */
    private synchronized void expireExports() throws IOException {
        long now = System.currentTimeMillis();
        try (DirectoryStream<Path> files =
                     Files.newDirectoryStream(exports)) {
            for (Path file : files) {
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                long modified = Files.getLastModifiedTime(file).toMillis();
                if (modified > now || now - modified > 10 * 60_000L) {
                    Files.delete(file);
                }
            }
        }
    }

    /**
     * Accepts only paths whose normalized parent is exactly the exports directory; a missing file
     * is not an error.
     */
    public void release(Path export) throws IOException {
        if (!export.toAbsolutePath().normalize().getParent().equals(
                exports.toAbsolutePath().normalize())) {
            throw new IOException("Invalid export path");
        }
        Files.deleteIfExists(export);
    }

    @Override
    public void close() {
        // Interrupts the running task, which can abort a collection mid-way, then waits up to five
        // seconds before reporting failure.
        worker.shutdownNow();
        try {
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException(
                        "Diagnostic worker still stopping");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                    "Diagnostic shutdown interrupted", exception);
        }
    }

    /**
     * Recursively empties the work directory. It refuses symbolic links anywhere and any
     * subdirectory not named like the collector's "collect-" temporary directories, so an
     * unexpected layout stops construction instead of being deleted.
     */
    private static void cleanup(Path directory) throws IOException {
        if (Files.isSymbolicLink(directory)) {
            throw new IOException("Private diagnostics cannot use symbolic links");
        }
        try (DirectoryStream<Path> files =
                     Files.newDirectoryStream(directory)) {
            for (Path file : files) {
                if (Files.isSymbolicLink(file)) {
                    throw new IOException("Unexpected symbolic link");
                }
                if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
                    if (!file.getFileName().toString()
                            .startsWith("collect-")) {
                        throw new IOException("Unexpected work directory");
                    }
                    cleanup(file);
                    Files.delete(file);
                } else {
                    Files.delete(file);
                }
            }
        }
    }
}
