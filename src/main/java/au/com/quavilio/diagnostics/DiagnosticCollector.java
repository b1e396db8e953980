/*
 * Collects Android diagnostics by running a fixed list of system commands into one zip archive,
 * then publishes that archive under a unique name in the caller's directory. collect gets the
 * command list from commands, passes each one to the caller's Runner with a per-command byte cap
 * and timeout, and copies each output file into the archive. It writes a manifest.json entry last.
 * The manifest holds one status row per command plus the identity map and the Policy limits. A
 * running byte total and a monotonic deadline are shared across the loop, so later commands get
 * smaller budgets or are marked unavailable.
 */
package au.com.quavilio.diagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Bounded local collector. The caller supplies the process runner that
 * executes each command within the given output and time limits.
 */
public final class DiagnosticCollector {
    /**
     * QUICK_LOGS stops after the logcat buffers and uptime and caps each command at 4000 ms, while
     * FULL_DIAGNOSTICS adds system dumps, crash files and a bugreport.
     */
    public enum Mode { QUICK_LOGS, FULL_DIAGNOSTICS }

    /**
     * The name becomes the archive entry "<name>.txt" and the manifest row name; argv is an
     * absolute executable path followed by its arguments, exposed as an unmodifiable list.
     */
    public static final class Command {
        public final String name;
        public final List<String> argv;

        Command(String name, String... argv) {
            this.name = name;
            this.argv = Collections.unmodifiableList(Arrays.asList(argv));
        }
    }

    /**
     * The Runner's outcome for one command, copied into a manifest row; collect builds its own
     * instances with a null exitCode when the command was skipped or the runner threw IOException.
     */
    public static final class Result {
        public final String status;
        public final String reason;
        public final long bytes;
        public final long elapsedMillis;
        public final Integer exitCode;
        public Result(String status, String reason, long bytes,
                      long elapsedMillis, Integer exitCode) {
            this.status = status;
            this.reason = reason;
            this.bytes = bytes;
            this.elapsedMillis = elapsedMillis;
            this.exitCode = exitCode;
        }
    }

    /**
     * collect turns an IOException from run into a "failed" row and keeps going, but an
     * InterruptedException aborts the whole archive; maxOutputBytes is 0 whenever
     * Policy.entryBytes is 0.
     */
    public interface Runner {
        /**
         * Run a fixed command, capturing at most maxOutputBytes of output
         * at outputPath and terminating before timeoutMillis.
         */
        Result run(List<String> argv, Path outputPath,
                   int maxOutputBytes, long timeoutMillis)
                throws IOException, InterruptedException;
    }

    /**
     * Byte and time budgets for one collect call; a byte limit of 0 switches off that check in
     * collect.
     */
    public static final class Policy {
        public final int entryBytes;
        public final int reportBytes;
        public final long commandMillis;
        public final long reportMillis;

        public Policy(int entryBytes, int reportBytes,
                      long commandMillis, long reportMillis) {
            // Accepted ranges: entryBytes is 0 or 1024 to 4 MiB, reportBytes is 0 or entryBytes to
            // 16 MiB, commandMillis is 50 to 120000, reportMillis is commandMillis to 480000; e.g.
            // (2048, 1024, …) fails because the report limit is smaller than one entry.
            if ((entryBytes != 0 && (entryBytes < 1024
                    || entryBytes > 4 * 1024 * 1024))
                    || (reportBytes != 0 && (reportBytes < entryBytes
                    || reportBytes > 16 * 1024 * 1024))
                    || commandMillis < 50 || commandMillis > 120000
                    || reportMillis < commandMillis
                    || reportMillis > 480000) {
                throw new IllegalArgumentException(
                        "Invalid diagnostic resource policy");
            }
            this.entryBytes = entryBytes;
            this.reportBytes = reportBytes;
            this.commandMillis = commandMillis;
            this.reportMillis = reportMillis;
        }

        /**
         * 2 MiB per entry, 8 MiB per report, 4 s per command and 45 s for the whole report.
         */
        public static Policy defaults() {
            return new Policy(2 * 1024 * 1024, 8 * 1024 * 1024, 4000, 45000);
        }

        /**
         * Both byte limits are 0, so collect applies no byte caps; 30 s per command and 480 s
         * overall, the largest report deadline the constructor accepts.
         */
        public static Policy fullExport() {
            return new Policy(0, 0, 30000, 480000);
        }
    }

    private final Runner runner;
    private final Policy policy;
    /**
     * Called once at the start of each collect; a null result leaves controller.txt out of the
     * archive.
     */
    private final Supplier<String> controllerLog;

    /**
     * Builds the ordered command list; QUICK_LOGS yields six commands (five logcat buffers plus
     * uptime), and FULL_DIAGNOSTICS appends the rest in a fixed order that collect runs
     * sequentially.
     */
    public static List<Command> commands(Mode mode, int androidApi) {
        List<Command> out = new ArrayList<>();
        for (String b : Arrays.asList("main", "system", "events",
                "crash", "radio")) {
            out.add(new Command("logcat-" + b, "/system/bin/logcat",
                    "-d", "-b", b, "-v", "threadtime", "*:V"));
        }
        out.add(new Command("device-uptime", "/system/bin/cat", "/proc/uptime"));
        if (mode == Mode.QUICK_LOGS) return out;
        out.add(new Command("audio", "/system/bin/dumpsys", "audio"));
        out.add(new Command("audio-flinger",
                "/system/bin/dumpsys", "media.audio_flinger"));
        out.add(new Command("audio-policy",
                "/system/bin/dumpsys", "media.audio_policy"));
        out.add(new Command("cpu", "/system/bin/dumpsys", "cpuinfo"));
        out.add(new Command("processes", "/system/bin/ps", "-A", "-T"));
        out.add(new Command("system-memory", "/system/bin/cat", "/proc/meminfo"));
        out.add(new Command("rtdb-memory", "/system/bin/dumpsys",
                "meminfo", "io.quavilio.rtdb"));
        out.add(new Command("storage", "/system/bin/df", "-k"));
        out.add(new Command("activity-processes", "/system/bin/dumpsys",
                "activity", "processes"));
        out.add(new Command("last-anr", "/system/bin/dumpsys",
                "activity", "lastanr"));
        // exit-info is requested only from API 30; collect adds an "unavailable" exit-history row
        // for lower levels instead.
        if (androidApi >= 30) {
            out.add(new Command("exit-history", "/system/bin/dumpsys",
                    "activity", "exit-info", "io.quavilio.rtdb"));
        }
        out.add(new Command("connectivity", "/system/bin/dumpsys", "connectivity"));
        out.add(new Command("wifi", "/system/bin/dumpsys", "wifi"));
        out.add(new Command("kernel", "/system/bin/dmesg"));
        out.add(new Command("anr-traces", "/system/bin/cat", "/data/anr/traces.txt"));
        // The crash directories are listed here, by this process with its own permissions, so a
        // directory it cannot read adds no per-file commands.
        addDiagnosticFiles(out, "/data/anr", "anr");
        addDiagnosticFiles(out, "/data/tombstones", "tombstone");
        // Directory listings show access to the crash directories even when
        // their files cannot be read.
        out.add(new Command("anr-access", "/system/bin/ls", "-l", "/data/anr"));
        out.add(new Command("tombstones-access", "/system/bin/ls", "-l",
                "/data/tombstones"));
        out.add(new Command("bugreport", "/system/bin/bugreport"));
        return out;
    }

    /**
     * Adds one cat command per regular file that is directly inside directoryName; subdirectories
     * and links are skipped.
     */
    private static void addDiagnosticFiles(List<Command> commands,
                                           String directoryName,
                                           String prefix) {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> items =
                     Files.newDirectoryStream(Paths.get(directoryName))) {
            for (Path item : items) {
                // Only regular files are read; links are not followed.
                if (Files.isRegularFile(item, LinkOption.NOFOLLOW_LINKS)) {
                    files.add(item);
                }
            }
        } catch (IOException | SecurityException ignored) {
            // Enumeration is best-effort; access loss is covered by the
            // access metadata commands.
        }
        // Names are numbered in enumeration order, e.g. two tombstones give tombstone-0 and
        // tombstone-1; the directory stream does not promise a sorted order.
        for (int index = 0; index < files.size(); index++) {
            commands.add(new Command(prefix + "-" + index,
                    "/system/bin/cat", files.get(index).toString()));
        }
    }

    public DiagnosticCollector(Runner runner, Policy policy) {
        // The supplier returns null, so archives built through this constructor never contain
        // controller.txt.
        this(runner, policy, () -> null);
    }

    public DiagnosticCollector(Runner runner, Policy policy,
                               Supplier<String> controllerLog) {
        this.runner = runner;
        this.policy = policy;
        this.controllerLog = controllerLog;
    }

    /**
     * Synchronized so that calls on one instance run one at a time. Returns the published zip
     * path, and on any failure deletes the temporary work directory before rethrowing.
     */
    public synchronized Path collect(Path privateRoot, Mode mode, int androidApi,
                                     Map<String, String> identity)
            throws IOException, InterruptedException {
        // The identity map goes straight into the manifest, so it is capped at 32 entries with
        // keys of at most 128 chars and values of at most 2048 chars; null keys or values are
        // rejected.
        if (identity.size() > 32) {
            throw new IllegalArgumentException("Too many identity fields");
        }
        for (Map.Entry<String, String> item : identity.entrySet()) {
            if (item.getKey() == null || item.getValue() == null
                    || item.getKey().length() > 128
                    || item.getValue().length() > 2048) {
                throw new IllegalArgumentException("Invalid identity metadata");
            }
        }
        Files.createDirectories(privateRoot);
        // Each call gets its own "collect-" temporary directory under privateRoot, holding command
        // outputs and the partial archive.
        Path work = Files.createTempDirectory(privateRoot, "collect-");
        long started = System.currentTimeMillis();
        // The report deadline is measured on nanoTime, so wall-clock changes cannot stretch or cut
        // it; started is used only for names and timestamps.
        long monotonic = System.nanoTime();
        // The wall-clock millis plus a random UUID keep archive names distinct even when two
        // archives start in the same millisecond.
        Path finalPath = privateRoot.resolve(
                "diagnostics-" + started + "-" + UUID.randomUUID() + ".zip");
        Path partial = work.resolve("report.part");
        List<String> rows = new ArrayList<>();
        long totalEntryBytes = 0;
        try (ZipOutputStream zip = new ZipOutputStream(
                Files.newOutputStream(partial))) {
            // Favours speed over size, because bugreport and logcat output can be large and the
            // report deadline keeps running.
            zip.setLevel(Deflater.BEST_SPEED);
            String controller = controllerLog.get();
            if (controller != null) {
                zip.putNextEntry(new ZipEntry("controller.txt"));
                zip.write(controller.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            for (Command command : commands(mode, androidApi)) {
            // Time left for the whole report, recomputed before each command; e.g. with 45000 ms
            // allowed and 44100 ms used, 900 ms remain.
            long remainingReport = policy.reportMillis
                    - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - monotonic);
            Path output = work.resolve(command.name + ".txt");
            // The byte cap is the smaller of one entry and what is left of the report, e.g. 2 MiB
            // and 8 MiB − 7 MiB gives 1 MiB, or one entry when no report cap is set.
            long entryCap = Math.min(policy.entryBytes, policy.reportBytes == 0
                    ? Long.MAX_VALUE : policy.reportBytes - totalEntryBytes);
            Result result;
            // Because && binds tighter than ||, this reads as deadline passed, or (a byte limit is
            // set and already reached); in either case the command is not run.
            if (remainingReport <= 0 || policy.reportBytes > 0
                    && totalEntryBytes >= policy.reportBytes) {
                result = new Result("unavailable",
                        remainingReport <= 0
                                ? "Report deadline reached"
                                : "Report byte budget reached",
                        0, 0, null);
            } else {
                try {
                    // The timeout is 4000 ms at most in QUICK_LOGS, and at least 120000 ms for
                    // bugreport otherwise, both clipped to remainingReport.
                    result = runner.run(command.argv, output,
                            policy.entryBytes == 0 ? 0 : (int) entryCap,
                            Math.min(remainingReport,
                                    mode == Mode.QUICK_LOGS
                                            ? Math.min(policy.commandMillis, 4000)
                                            : command.name.equals("bugreport")
                                            ? Math.max(policy.commandMillis, 120000)
                                            : policy.commandMillis));
                } catch (IOException error) {
                    // Only the exception's simple class name is recorded; the output file, if the
                    // runner created one, is still checked and archived below.
                    result = new Result("failed", error.getClass().getSimpleName(),
                            0, 0, null);
                }
            }
            long bytes = 0;
            // Skipped commands and runners that produced no file leave no archive entry, and their
            // row reports 0 bytes.
            if (Files.exists(output)) {
                bytes = Files.size(output);
                if (policy.entryBytes > 0 && bytes > entryCap) {
                    // An oversized file aborts the whole archive rather than being truncated; the
                    // catch below removes the work directory.
                    throw new IOException("Runner exceeded byte budget");
                }
                // Runners must enforce the report budget before they copy
                // command output into their temporary file. This post-copy
                // check is a last-resort guard, not the primary memory bound.
                totalEntryBytes += bytes;
                add(zip, command.name + ".txt", output, started);
            }
            // Rows are hand-built JSON; a null exitCode is concatenated as the literal null.
            rows.add("{\"name\":" + json(command.name) + ",\"status\":" + json(result.status)
                    + ",\"reason\":" + json(result.reason) + ",\"bytes\":" + bytes
                    + ",\"elapsedMillis\":" + result.elapsedMillis
                    + ",\"exitCode\":" + result.exitCode + "}");
            }
            // Stands in for the exit-info command that commands omits below API 30, so the
            // manifest still names every expected collector.
            if (mode == Mode.FULL_DIAGNOSTICS && androidApi < 30) {
                rows.add("{\"name\":\"exit-history\",\"status\":\"unavailable\","
                        + "\"reason\":\"Requires Android API 30; inspect crash/events logs on this version\","
                        + "\"bytes\":0}");
            }
            StringBuilder fields = new StringBuilder("{");
            for (Map.Entry<String, String> item : identity.entrySet()) {
                if (fields.length() > 1) fields.append(',');
                fields.append(json(item.getKey())).append(':').append(json(item.getValue()));
            }
            fields.append('}');
            // The manifest is written last so that its rows cover every command; finishedAt is
            // taken now, after all outputs are in the archive.
            String manifest = "{\"schemaVersion\":1,\"mode\":" + json(mode.name())
                    + ",\"startedAt\":" + json(Instant.ofEpochMilli(started).toString())
                    + ",\"finishedAt\":" + json(Instant.now().toString())
                    + ",\"androidApi\":" + androidApi + ",\"device\":" + fields
                    + ",\"limits\":{\"entryBytes\":" + policy.entryBytes
                    + ",\"reportBytes\":" + policy.reportBytes
                    + ",\"commandMillis\":" + policy.commandMillis
                    + ",\"reportMillis\":" + policy.reportMillis
                    + "},\"collectors\":[" + String.join(",", rows) + "]}";
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException | InterruptedException | RuntimeException problem) {
            deleteWork(work);
            throw problem;
        }
        try {
            // Publish the finished archive atomically.
            Files.move(partial, finalPath, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            deleteWork(work);
        }
        return finalPath;
    }

    /**
     * Every entry is stamped with the collection start time so that all entries share one
     * timestamp.
     */
    static void add(ZipOutputStream zip, String name, Path file, long time) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(time);
        zip.putNextEntry(entry);
        Files.copy(file, zip);
        zip.closeEntry();
    }

    /**
     * Deletes only the direct children of work and then work itself; collect puts only plain files
     * there, so no recursion is needed.
     */
    private static void deleteWork(Path work) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(work)) {
            for (Path file : files) Files.deleteIfExists(file);
        }
        Files.deleteIfExists(work);
    }

    static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) switch (c) {
            case '"': case '\\': out.append('\\').append(c); break;
            default:
                if (c < 0x20) out.append(String.format(
                        Locale.ROOT, "\\u%04x", (int) c));
                else out.append(c);
        }
        return out.append('"').toString();
    }
}
