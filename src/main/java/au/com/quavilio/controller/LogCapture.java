/*
 * Collects binary Android log records from a log process in two steps. A baseline first hashes the
 * records already present, and a later capture formats and redacts only the new ones. pump decodes
 * the byte stream and enforces format, buffer, size and time limits. baseline also requires a
 * FleetLogBoundary marker from the target pid. The Guard is polled throughout, and the process is
 * always destroyed when pumping ends.
 */
package au.com.quavilio.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class LogCapture {
  private final String token;
  private final StringBuilder text = new StringBuilder();
  /**
   * bytes is the UTF-8 size of text and records is its line count. sourceRecords counts every
   * pumped record, including filtered ones.
   */
  private int bytes, records, sourceRecords;
  boolean truncated, sourceTailLimited;

  LogCapture(final String token) {
    this.token = token;
  }

  String output() {
    return text.toString();
  }

  static String redact(final String value, final String token) {
    // An empty token is skipped because String.replace with an empty target would insert the
    // replacement between every character.
    String result = token.isEmpty() ? value : value.replace(token, "[redacted]");
    result = result.replaceAll(
        "(?i)([\\\"'](?:password|access_token|refresh_token|token|secret|authorization)[\\\"']\\s*:\\s*[\\\"'])[^\\\"']*",
        "$1[redacted]");
    // Masks any standalone 43-character Base64url run, the same shape as the installation identity
    // and the enrollment nonce.
    result = result.replaceAll("(?<![A-Za-z0-9_-])[A-Za-z0-9_-]{43}(?![A-Za-z0-9_-])", "[redacted]");
    result = result.replaceAll("(?i)(bearer\\s+)[^\\s]+", "$1[redacted]");
    result = result.replaceAll(
        "(?i)((?:password|token|secret|authorization)\\s*[=:]\\s*)[^\\s,;]+", "$1[redacted]");
    return result;
  }

  static String controllerLog(final String value, final String token) {
    final String cleaned = redact(value, token);
    final int start = Math.max(0, cleaned.length() - 12000);
    // Keeps the last 12000 chars. E.g. 12500 chars gives start 500, which moves to 501 if that
    // char is the low half of a surrogate pair.
    return cleaned.substring(start > 0 && Character.isLowSurrogate(cleaned.charAt(start)) ? start + 1 : start);
  }

  private static String identity(final byte[] entry, final boolean global) throws Exception {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // The hash covers offsets 4–11, the buffer id at 20 (plus 24–27 for device-wide records, which
    // only come with 28-byte headers) and the payload. It skips offsets 12–19, the timestamp, so a
    // record read again later still matches.
    digest.update(entry, 4, 8);
    digest.update(entry, 20, global ? 8 : 4);
    final int headerSize = headerSize(entry);
    digest.update(entry, headerSize, entry.length - headerSize);
    return Base64.getEncoder().encodeToString(digest.digest());
  }

  private static ByteBuffer header(final byte[] entry) {
    return ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static int headerSize(final byte[] entry) {
    return header(entry).getShort(2) & 0xffff;
  }

  private static String[] message(final byte[] entry) throws IOException {
    // The payload is one priority byte, then a NUL-terminated tag and a NUL-terminated message. A
    // record is rejected if its tag terminator is missing or falls on the last byte, or if the
    // last byte is not NUL.
    int start = headerSize(entry) + 1;
    int separator = start;
    while (separator < entry.length && entry[separator] != 0) separator++;
    if (separator >= entry.length - 1 || entry[entry.length - 1] != 0)
      throw new IOException("Malformed Android log record");
    return new String[] {
      new String(entry, start, separator - start, StandardCharsets.UTF_8),
      new String(entry, separator + 1, entry.length - separator - 2, StandardCharsets.UTF_8)
    };
  }

  private static boolean marker(final byte[] entry, final String boundary, final int targetPid)
      throws IOException {
    final String[] fields = message(entry);
    return header(entry).getInt(4) == targetPid && fields[0].equals("FleetLogBoundary")
        && fields[1].equals(boundary);
  }

  interface Guard { void check() throws IOException; }
  private interface RecordSink { void accept(byte[] entry) throws Exception; }

  /**
   * Builds records byte by byte. The first 4 bytes give the payload length and header size, and
   * recordSize is their sum. A complete record is then validated, counted and handed to the sink.
   */
  private static void pump(final Process process, final Guard guard, final long timeoutMillis,
      final boolean requireClean, final int acceptedBuffers, final boolean requirePrivilege,
      final RecordSink sink) throws Exception {
    final long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
    final ByteArrayOutputStream record = new ByteArrayOutputStream();
    int inputBytes = 0, recordCount = 0, recordSize = 4;
    try (InputStream input = process.getInputStream()) {
      while (System.nanoTime() < deadline) {
        guard.check();
        final int available = input.available();
        if (available == 0) {
          if (!process.isAlive()) {
            final int nextByte = input.read();
            // After the process exits, a clean end needs EOF, exit status 0 and no partial record.
            // Only requireClean callers accept that end, because a streaming read expects to run
            // until the deadline.
            if (nextByte != -1 || process.exitValue() != 0 || record.size() != 0)
              throw new IOException("Incomplete Android log stream");
            if (!requireClean) throw new IOException("Android log stream ended early");
            return;
          }
          Thread.sleep(20);
          continue;
        }
        final int read = Math.min(available, 4096);
        for (int i = 0; i < read; i++) {
          final int value = input.read();
          if (value < 0) throw new IOException("Incomplete Android log stream");
          if (++inputBytes > 2_097_152) throw new IOException("Android log input limit exceeded");
          record.write(value);
          if (record.size() == 4) {
            final ByteBuffer headerPrefix = header(record.toByteArray());
            final int payload = headerPrefix.getShort(0) & 0xffff;
            final int headerSize = headerPrefix.getShort(2) & 0xffff;
            // 3 is the smallest payload: a priority byte plus two NUL terminators.
            if (!(headerSize == 24 || headerSize == 28) || payload < 3 || payload > 16_384)
              throw new IOException("Unsupported Android log format");
            recordSize = headerSize + payload;
          }
          if (record.size() == recordSize) {
            final byte[] entry = record.toByteArray();
            final int entryBuffer = header(entry).getInt(20);
            // acceptedBuffers is a bitmask of buffer ids 0–4; e.g. 9 allows ids 0 and 3.
            if (entryBuffer < 0 || entryBuffer > 4 || (acceptedBuffers & 1 << entryBuffer) == 0)
              throw new IOException("Unexpected Android log buffer");
            if (requirePrivilege && headerSize(entry) != 28)
              throw new IOException("Privileged Android log access unverified");
            if (++recordCount > 20000)
              throw new IOException("Android log record limit exceeded");
            message(entry);
            sink.accept(entry);
            record.reset();
            recordSize = 4;
          }
        }
      }
      guard.check();
      // Reaching the deadline ends a streaming read normally, but it fails a baseline or snapshot,
      // which must see the process exit.
      if (requireClean) throw new IOException("Android log baseline timed out");
    } finally {
      process.destroyForcibly();
    }
  }

  static final class Baseline {
    final Set<String> records = new HashSet<>();
    final int pid, buffers;
    final boolean deviceWide;
    int seenBuffers;
    boolean markerSeen;

    Baseline(final int pid) {
      this(pid, 1, false);
    }

    Baseline(final int pid, final int buffers, final boolean deviceWide) {
      this.pid = pid;
      this.buffers = buffers;
      this.deviceWide = deviceWide;
    }
  }

  static Baseline baseline(final Process process, final String boundary, final int targetPid,
      final Guard guard) throws Exception {
    return baseline(process, boundary, targetPid, 1, false, guard);
  }

  static Baseline baseline(final Process process, final String boundary, final int targetPid,
      final int buffers, final boolean requirePrivilege, final Guard guard) throws Exception {
    return baseline(process, boundary, targetPid, buffers, requirePrivilege, buffers, guard);
  }

  static Baseline publicBaseline(final Process process, final String boundary, final int targetPid,
      final int buffers, final boolean requirePrivilege, final Guard guard) throws Exception {
    // Requires the marker only in buffer 0, while still accepting and hashing every buffer in the
    // mask.
    return baseline(process, boundary, targetPid, buffers, requirePrivilege, 1, guard);
  }

  private static Baseline baseline(final Process process, final String boundary, final int pid,
      final int buffers, final boolean requirePrivilege, final int requiredBuffers,
      final Guard guard) throws Exception {
    final Baseline baseline = new Baseline(pid, buffers, requirePrivilege);
    pump(process, guard, 4000, true, buffers, requirePrivilege, entry -> {
      // Device-wide baselines hash every record, otherwise only the target pid's records. The
      // marker must always come from that pid.
      if (requirePrivilege || header(entry).getInt(4) == pid) {
        baseline.records.add(identity(entry, requirePrivilege));
        if (marker(entry, boundary, pid))
          baseline.seenBuffers |= 1 << header(entry).getInt(20);
      }
    });
    // E.g. requiredBuffers 9 with a marker seen only in buffer 0 gives seenBuffers 1, so the
    // baseline fails.
    baseline.markerSeen = (baseline.seenBuffers & requiredBuffers) == requiredBuffers;
    if (!baseline.markerSeen) throw new IOException("Android log baseline boundary unavailable");
    return baseline;
  }

  static LogCapture read(final Process process, final Baseline baseline,
      final String token, final Guard guard, final long timeoutMillis) throws Exception {
    return read(process, baseline, token, guard, timeoutMillis, false);
  }

  static LogCapture snapshot(final Process process, final Baseline baseline,
      final String token, final Guard guard) throws Exception {
    return read(process, baseline, token, guard, 4000, true);
  }

  private static LogCapture read(final Process process, final Baseline baseline,
      final String token, final Guard guard, final long timeoutMillis, final boolean requireClean)
      throws Exception {
    final LogCapture capture = new LogCapture(token);
    pump(process, guard, timeoutMillis, requireClean, baseline.buffers,
        baseline.deviceWide, entry -> {
      // Set from the 1000th source record on, counting filtered and duplicate records too.
      if (++capture.sourceRecords >= 1000) capture.sourceTailLimited = true;
      if (!baseline.deviceWide && header(entry).getInt(4) != baseline.pid) return;
      if (baseline.records.contains(identity(entry, baseline.deviceWide))) return;
      final String[] fields = message(entry);
      if (fields[0].equals("chatty") || fields[0].equals("FleetLogBoundary")) return;
      final StringBuilder line = new StringBuilder();
      final ByteBuffer buffer = header(entry);
      final String prefix;
      // Buffer 0 prints as main, buffer 3 as system, and any other accepted id as crash.
      if (buffer.getInt(20) == 0) prefix = "main";
      else if (buffer.getInt(20) == 3) prefix = "system";
      else prefix = "crash";
      // E.g. "main 12.000000005 100 101 4 Tag: text": unsigned seconds, nanoseconds padded to nine
      // digits, pid, the int at offset 8, priority, tag and message.
      line.append(prefix).append(' ').append(buffer.getInt(12) & 0xffffffffL)
          .append('.').append(String.format(Locale.ROOT, "%09d", buffer.getInt(16)))
          .append(' ').append(buffer.getInt(4)).append(' ').append(buffer.getInt(8))
          .append(' ').append(entry[headerSize(entry)] & 0xff)
          .append(' ').append(fields[0]).append(": ").append(fields[1]);
      final String cleaned = redact(line.toString(), token) + "\n";
      final int encoded = cleaned.getBytes(StandardCharsets.UTF_8).length;
      // A line over 48000 bytes could never fit, so it is dropped and only truncation is flagged.
      if (encoded > 48_000) {
        capture.truncated = true;
        return;
      }
      // Evicts the oldest whole lines until the new line fits within 48000 bytes and fewer than
      // 1000 lines remain. E.g. with 47990 bytes held, a 20-byte line evicts lines until at most
      // 47980 remain. Every stored line ends in a newline.
      while (capture.bytes + encoded > 48_000 || capture.records >= 1000) {
          final int first = capture.text.indexOf("\n") + 1;
          capture.bytes -= capture.text.substring(0, first).getBytes(StandardCharsets.UTF_8).length;
          capture.text.delete(0, first);
          capture.records--;
          capture.truncated = true;
      }
      capture.text.append(cleaned);
      capture.bytes += encoded;
      capture.records++;
    });
    return capture;
  }
}
