/*
 * Keeps a bounded store of report files in two subdirectories under one root. retain copies a
 * report into the rolling set, preserveIncident copies the current rolling files into the incident
 * set, and export packs both sets plus a JSON manifest into a new archive. Each operation prunes
 * first, and the mutating ones prune again afterward, so both sets stay within their age,
 * file-count and byte limits. All public methods synchronize on the instance, so pruning never
 * overlaps copying or exporting.
 */
package au.com.quavilio.diagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Owns the bounded fault-history evidence store. */
public final class FaultHistory {

    /**
     * Retention policy. Count and byte limits may shorten the time window, so
     * missing samples do not prove that no fault occurred.
     */
    public static final class Policy {
        public final long rollingMillis;
        public final long incidentMillis;
        public final long rollingBytes;
        public final long incidentBytes;
        public final int maxFiles;

        public Policy(
                long rollingMillis,
                long incidentMillis,
                long rollingBytes,
                long incidentBytes,
                int maxFiles) {
            // Bounds: rolling window 30 to 60 minutes, incident window from the rolling window up
            // to 30 days, each byte budget 1 KiB to 64 MiB, and a file cap of 1 to 120 that
            // applies to each directory separately.
            if (rollingMillis < 30L * 60L * 1000L || rollingMillis > 60L * 60L * 1000L
                    || incidentMillis < rollingMillis
                    || incidentMillis > 30L * 24L * 60L * 60L * 1000L
                    || rollingBytes < 1024L || rollingBytes > 64L * 1024L * 1024L
                    || incidentBytes < 1024L || incidentBytes > 64L * 1024L * 1024L
                    || maxFiles < 1 || maxFiles > 120) {
                throw new IllegalArgumentException("Invalid history policy");
            }
            this.rollingMillis = rollingMillis;
            this.incidentMillis = incidentMillis;
            this.rollingBytes = rollingBytes;
            this.incidentBytes = incidentBytes;
            this.maxFiles = maxFiles;
        }

        /**
         * One hour of rolling samples, seven days of incidents, and 16 MiB and 60 files per
         * directory, all within the constructor's bounds.
         */
        public static Policy defaults() {
            return new Policy(60L * 60L * 1000L, 7L * 24L * 60L * 60L * 1000L,
                    16L * 1024L * 1024L, 16L * 1024L * 1024L, 60);
        }
    }

    private final Path root;
    private final Path rolling;
    private final Path incidents;
    private final Policy policy;

    public FaultHistory(Path root, Policy policy) throws IOException {
        // Both subdirectory paths derive from the normalized absolute root, and all three
        // directories are created before any other method can list them.
        this.root = root.toAbsolutePath().normalize();
        this.policy = policy;
        Files.createDirectories(this.root);
        this.rolling = this.root.resolve("rolling");
        this.incidents = this.root.resolve("incidents");
        Files.createDirectories(rolling);
        Files.createDirectories(incidents);
    }

    public synchronized void retain(Path report, long nowMillis) throws IOException {
        prune(nowMillis);
        if (Files.isSymbolicLink(report) || !Files.isRegularFile(report, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Invalid report");
        }
        long size = Files.size(report);
        // A report larger than the whole rolling budget is refused here, since pruneDirectory
        // would delete it at once.
        if (size > policy.rollingBytes) {
            throw new IOException("Report exceeds rolling history budget");
        }
        // The name carries the capture time and a random UUID; Files.copy without replace options
        // fails rather than overwrite an existing name.
        Path stored = rolling.resolve(nowMillis + "-" + UUID.randomUUID() + ".zip");
        Files.copy(report, stored);
        // Pruning ranks and ages files by modification time, so the copy is stamped with the
        // caller's clock instead of the copy time.
        Files.setLastModifiedTime(stored, FileTime.fromMillis(nowMillis));
        prune(nowMillis);
    }

    /** Preserves the currently retained rolling samples as an incident. */
    public synchronized void preserveIncident(long nowMillis) throws IOException {
        prune(nowMillis);
        // Files over the incident byte budget are skipped because incident pruning would delete
        // them anyway.
        for (Path source : files(rolling)) {
            if (Files.size(source) > policy.incidentBytes) {
                continue;
            }
            Path copy = incidents.resolve(source.getFileName());
            // An existing copy means the sample is already preserved, so repeated calls add
            // nothing; copying the source's time makes incident age count from capture, not from
            // preservation.
            if (!Files.exists(copy, LinkOption.NOFOLLOW_LINKS)) {
                Files.copy(source, copy);
                Files.setLastModifiedTime(copy, Files.getLastModifiedTime(source));
            }
        }
        prune(nowMillis);
    }

    public synchronized Path export(Path destinationDir, long nowMillis) throws IOException {
        prune(nowMillis);
        Files.createDirectories(destinationDir);
        // CREATE_NEW plus a UUID means no existing file is overwritten; on an IOException below,
        // the partial archive is deleted and the exception rethrown.
        Path archive = destinationDir.resolve(
                "fault-history-" + nowMillis + "-" + UUID.randomUUID() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(
                Files.newOutputStream(archive, StandardOpenOption.CREATE_NEW))) {
            zip.setLevel(Deflater.NO_COMPRESSION);
            for (Path directory : Arrays.asList(rolling, incidents)) {
                for (Path file : files(directory)) {
                    DiagnosticCollector.add(zip,
                            directory.getFileName() + "/" + file.getFileName(), file,
                            Files.getLastModifiedTime(file).toMillis());
                }
            }
            // The manifest records the limits in force at export, so a reader can tell how much
            // history could have been kept.
            String manifest = "{\"schemaVersion\":1,\"mode\":\"FAULT_HISTORY\",\"exportedAtMillis\":"
                    + nowMillis
                    + ",\"rollingWindowMillis\":" + policy.rollingMillis
                    + ",\"incidentRetentionMillis\":" + policy.incidentMillis
                    + ",\"rollingByteLimit\":" + policy.rollingBytes
                    + ",\"incidentByteLimit\":" + policy.incidentBytes
                    + ",\"note\":\"Available samples only; byte/count retention may shorten the window. "
                    + "No samples implies no recorded evidence, not a healthy device.\"}";
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            Files.deleteIfExists(archive);
            throw e;
        }
        return archive;
    }

    public synchronized void prune(long nowMillis) throws IOException {
        pruneDirectory(rolling, nowMillis, policy.rollingMillis, policy.rollingBytes);
        pruneDirectory(incidents, nowMillis, policy.incidentMillis, policy.incidentBytes);
    }

    private void pruneDirectory(Path directory, long nowMillis, long ttlMillis, long byteLimit)
            throws IOException {
        List<Path> files = files(directory);
        // Newest first, so every limit evicts the oldest samples; a file whose time cannot be read
        // gets Long.MIN_VALUE and ranks last.
        files.sort((first, second) -> Long.compare(modified(second), modified(first)));
        long bytes = 0L;
        int retained = 0;
        for (Path file : files) {
            long modified = modified(file);
            long size = Files.size(file);
            // A file is kept only if its time is not in the future, its age is within the window,
            // fewer than maxFiles are kept so far, and it fits the remaining budget. The walk
            // continues past a miss: with a 16 MiB budget and files of 10, 8 and 5 MiB newest
            // first, the 8 MiB file is deleted and the 5 MiB one kept, for 15 MiB.
            boolean keep = modified <= nowMillis && nowMillis - modified <= ttlMillis
                    && retained < policy.maxFiles && size <= byteLimit - bytes;
            if (keep) {
                bytes += size;
                retained++;
            } else {
                Files.delete(file);
            }
        }
    }

    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException e) {
            return Long.MIN_VALUE;
        }
    }

    private static List<Path> files(Path directory) throws IOException {
        // A symlinked directory is refused, and only regular, non-symlink .zip files are listed,
        // so other entries are neither exported nor pruned.
        if (Files.isSymbolicLink(directory)) {
            throw new IOException("History directory cannot be a symbolic link");
        }
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.zip")) {
            for (Path file : stream) {
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    result.add(file);
                }
            }
        }
        return result;
    }
}
