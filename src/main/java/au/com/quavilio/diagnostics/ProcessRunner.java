/*
 * Runs an external command with stderr merged into stdout and streams the output through one
 * daemon reader thread into a newly created file, replacing each configured token with [redacted]
 * and enforcing a byte budget. The caller's deadline covers both the reader finishing and the
 * process exiting; afterwards the process is always killed and the reader shut down. The first 8
 * KiB of the saved file is then inspected to relabel permission denials, empty captures and
 * unsupported services before a Result is built.
 */
package au.com.quavilio.diagnostics;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Runs a command, applying configured text redactions while streaming its output. */
public final class ProcessRunner implements DiagnosticCollector.Runner {

    /**
     * Kept longest first, so when two tokens match at the same index the strict < in copyRedacted
     * keeps the longer one: with abc and abcdef there, abcdef is redacted and no def fragment is
     * left.
     */
    private final List<String> secrets = new ArrayList<>();

    public ProcessRunner(List<String> redactions) {
        for (String value : redactions) {
            // Empty tokens are dropped because an empty string matches at every position.
            if (value == null || value.length() > 512) {
                throw new IllegalArgumentException("Invalid redaction token");
            }
            if (!value.isEmpty()) {
                secrets.add(value);
            }
        }
        secrets.sort(Comparator.comparingInt(String::length).reversed());
    }

    @Override
    public DiagnosticCollector.Result run(List<String> command, Path output, int maxBytes,
            long timeoutMillis) throws IOException, InterruptedException {
        long started = System.nanoTime();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A separate daemon thread lets Future.get enforce the deadline on a blocked read without
        // that thread keeping the JVM alive.
        java.util.concurrent.ExecutorService readers = java.util.concurrent.Executors.newSingleThreadExecutor(
                task -> {
                    Thread thread = new Thread(task, "diagnostic-output");
                    thread.setDaemon(true);
                    return thread;
                });
        java.util.concurrent.Future<Boolean> copied = readers.submit(() -> {
            try (Reader input = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
                    OutputStream raw = new BufferedOutputStream(Files.newOutputStream(output,
                            StandardOpenOption.CREATE_NEW))) {
                return copyRedacted(input, raw, maxBytes);
            }
        });
        String status;
        String message = "";
        Integer exitCode = null;
        try {
            boolean truncated;
            try {
                // Time spent reading is subtracted before waiting for exit, so both steps share
                // one timeout: a 10000 ms timeout with 7000 ms spent reading leaves 3000 ms for
                // waitFor.
                truncated = copied.get(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
                long remaining = timeoutMillis - java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(
                        System.nanoTime() - started);
                if (truncated) {
                    status = "truncated";
                    message = "Configured byte budget reached";
                } else if (remaining <= 0L || !process.waitFor(
                        remaining, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    status = "timeout";
                    message = "Collector deadline reached";
                } else {
                    exitCode = process.exitValue();
                    if (exitCode == 0) {
                        status = "success";
                    } else {
                        status = "failed";
                        message = "Command returned nonzero exit status";
                    }
                }
            } catch (java.util.concurrent.TimeoutException e) {
                status = "timeout";
                message = "Collector deadline reached";
            } catch (java.util.concurrent.ExecutionException e) {
                status = "failed";
                message = "Output read failed";
            }
        } finally {
            // Runs on every path: the process is killed even after a normal exit, the reader gets
            // 500 ms, its stream is closed to unblock a pending read, and if the executor has not
            // stopped a second later the run aborts rather than leave a thread writing the file.
            process.destroyForcibly();
            try {
                copied.get(500L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.ExecutionException
                    | java.util.concurrent.TimeoutException
                    | java.util.concurrent.CancellationException ignored) {
                // Killing the process normally ends the reader; closing its
                // stream below covers the remaining cases.
            }
            try {
                process.getInputStream().close();
            } catch (IOException ignored) {
            }
            copied.cancel(true);
            readers.shutdownNow();
            if (!readers.awaitTermination(1000L, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Collector reader did not stop; abort report");
            }
        }

        long bytes = Files.exists(output) ? Files.size(output) : 0L;
        if (Files.exists(output)) {
            byte[] prefix = new byte[8 * 1024];
            int count;
            try (InputStream input = Files.newInputStream(output)) {
                count = input.read(prefix);
            }
            String text = count < 0 ? "" :
                    new String(prefix, 0, count, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            // Only the first matching check applies; timeout and truncated stay as the status
            // because they say why capture stopped, while the denial or missing service is still
            // added to the message.
            boolean dumpsys = command.contains("/system/bin/dumpsys");
            if (text.startsWith("permission denial") || text.startsWith("permission denied")
                    || text.contains(": permission denied")
                    || (dumpsys && text.contains("requires android.permission"))) {
                if (status.equals("timeout")
                        || status.equals("truncated")) {
                    // Preserve the more important operational stop reason.
                } else {
                    status = "unavailable";
                }
                message += (message.isEmpty() ? "" : "; ")
                        + "Denied by current Android UID/permissions; inspect output";
            } else if (command.contains("/system/bin/bugreport")
                    && !status.equals("timeout")
                    && !status.equals("truncated")
                    && bytes < 8_192L
                    && (text.contains("bugreportz") || text.contains("deprecated"))) {
                // Short output pointing at another bugreport interface is kept
                // for inspection and reported as unavailable.
                status = "unavailable";
                message = "Firmware requires a different bugreport interface; inspect output";
            } else if (bytes == 0L && status.equals("success")) {
                // Preserve policy/timeout/failure results; distinguish only a
                // genuinely empty but authorized capture.
                status = "empty";
                message = "No output returned by this source";
            } else if (dumpsys && (text.startsWith("can't find service")
                    || text.startsWith("unknown command"))) {
                if (!status.equals("timeout")
                        && !status.equals("truncated")) {
                    status = "unavailable";
                }
                message += (message.isEmpty() ? "" : "; ")
                        + "Command/service unavailable on this firmware; inspect output";
            }
        }
        // Elapsed time runs from just before process start, so it includes cleanup and output
        // inspection.
        return new DiagnosticCollector.Result(status, message, bytes,
                java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started), exitCode);
    }

    private boolean copyRedacted(Reader input, OutputStream output, int maxBytes)
            throws IOException {
        // Any match beginning before safeUntil ends within holdback minus two characters, so a
        // token split across reads is complete before it could be written. Example: longest token
        // 8, holdback 10; after 4096 characters safeUntil is 4086, and a token starting at 4085
        // ends by 4093.
        int holdback = 1;
        for (String secret : secrets) {
            holdback = Math.max(holdback, secret.length());
        }
        // Text may stop at an arbitrary UTF-16 code unit. Keep two extra
        // incoming characters so a high surrogate cannot be flushed and then
        // decoded as malformed UTF-8 when its low surrogate arrives later.
        holdback += 2;

        StringBuilder buffered = new StringBuilder();
        char[] buffer = new char[4096];
        long writtenBytes = 0L;
        int count;
        while ((count = input.read(buffer)) != -1) {
            buffered.append(buffer, 0, count);
            String text = buffered.toString();
            int safeUntil = Math.max(0, text.length() - holdback);
            if (safeUntil > 0 && Character.isHighSurrogate(text.charAt(safeUntil - 1))) {
                safeUntil--;
            }
            int cursor = 0;
            while (cursor < safeUntil) {
                // Earliest match over all tokens from the cursor; a match at or past safeUntil is
                // left for a later pass.
                int matchAt = Integer.MAX_VALUE;
                String match = null;
                for (String secret : secrets) {
                    int index = text.indexOf(secret, cursor);
                    if (index >= 0 && index < matchAt) {
                        matchAt = index;
                        match = secret;
                    }
                }
                int writeUntil = matchAt < safeUntil ? matchAt : safeUntil;
                byte[] bytes = text.substring(cursor, writeUntil).getBytes(StandardCharsets.UTF_8);
                // A maxBytes of zero or less disables the budget; otherwise the overrunning chunk
                // is cut at a character boundary and true reports truncation.
                if (maxBytes > 0 && writtenBytes + bytes.length > maxBytes) {
                    writePrefix(output, bytes, (int) (maxBytes - writtenBytes));
                    return true;
                }
                output.write(bytes);
                writtenBytes += bytes.length;
                if (matchAt < safeUntil) {
                    byte[] redaction = "[redacted]".getBytes(StandardCharsets.UTF_8);
                    // The marker is never written in part.
                    if (maxBytes > 0 && writtenBytes + redaction.length > maxBytes) {
                        return true;
                    }
                    output.write(redaction);
                    writtenBytes += redaction.length;
                    // Skipping a whole token can move the cursor past safeUntil, ending the pass;
                    // delete then keeps only the unwritten tail.
                    cursor = matchAt + match.length();
                } else {
                    cursor = writeUntil;
                }
            }
            buffered.delete(0, cursor);
        }
        // At end of input the tail is redacted longest token first and written under the same
        // budget; false means everything fit.
        String remaining = buffered.toString();
        for (String secret : secrets) {
            remaining = remaining.replace(secret, "[redacted]");
        }
        byte[] bytes = remaining.getBytes(StandardCharsets.UTF_8);
        if (maxBytes > 0 && writtenBytes + bytes.length > maxBytes) {
            writePrefix(output, bytes, (int) (maxBytes - writtenBytes));
            return true;
        }
        output.write(bytes);
        return false;
    }

    private static void writePrefix(OutputStream output, byte[] bytes, int maxBytes)
            throws IOException {
        // Never split a UTF-8 code point. Continuation bytes cannot start a
        // character, so retreat before writing a partial trailing character.
        int length = maxBytes;
        // The caller passes the remaining budget with a longer array, so bytes[length] is the
        // first dropped byte. Example: budget 5 and abcd followed by two-byte é makes bytes[5] a
        // continuation byte, so only abcd is written.
        while (length > 0 && (bytes[length] & 0b1100_0000) == 0b1000_0000) {
            length--;
        }
        output.write(bytes, 0, length);
    }
}
