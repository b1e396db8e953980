/*
 * Reads enrollment metadata as JSON from one ID-value pair in the APK Signing Block of this app's
 * own APK, and uses such a payload to register with a fleet site. read returns null whenever a
 * structure or bound check fails, rather than throwing. connect refuses an already enrolled
 * device, validates the payload and persists the identity before handing off to FleetRuntime.
 */
package au.com.quavilio.controller;

import android.content.Context;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class InstallationEnrollment {
  static JSONObject metadata(final Context context) throws Exception {
    return read(context.getApplicationInfo().sourceDir);
  }

  static JSONObject read(final String apk) throws Exception {
    try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
      final long length = file.length();
      // The end record is 22 bytes plus a comment of at most 65535 bytes, so it must lie in this
      // tail. A file under 22 bytes leaves the scan empty and returns null.
      final int tailLength = (int) Math.min(length, 22 + 0xffffL);
      final byte[] tail = new byte[tailLength];
      file.seek(length - tail.length);
      file.readFully(tail);
      final ByteBuffer tailBuffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
      int endRecord = -1;
      for (int i = tail.length - 22; i >= 0; i--) {
        if (tailBuffer.getInt(i) != 0x06054b50) continue;
        final int commentLength = tailBuffer.getShort(i + 20) & 0xffff;
        // A signature match counts only if its comment length ends exactly at end of file; e.g.
        // comment length 0 requires i == tail.length - 22.
        if (i + 22 + commentLength == tail.length) {
          endRecord = i;
          break;
        }
      }
      if (endRecord < 0) return null;
      final long cdStart = Integer.toUnsignedLong(tailBuffer.getInt(endRecord + 16));
      if (cdStart < 24) return null;
      final byte[] footer = new byte[24];
      file.seek(cdStart - footer.length);
      file.readFully(footer);
      if (!new String(footer, 8, 16, StandardCharsets.US_ASCII).equals("APK Sig Block 42")) return null;
      final long blockSize = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN).getLong();
      // The size field excludes its own 8 bytes. E.g. cdStart 10000 and blockSize 500 put the
      // block at 9492, where the leading copy of the size must also read 500.
      final long blockStart = cdStart - blockSize - 8;
      if (blockStart < 0 || blockSize < 24 || blockSize > 16_777_216) return null;
      file.seek(blockStart);
      if (Long.reverseBytes(file.readLong()) != blockSize) return null;
      final long sigStart = blockStart + 8;
      final long sigEnd = cdStart - footer.length;
      for (long pair = sigStart; pair < sigEnd; ) {
        file.seek(pair);
        // RandomAccessFile reads big-endian, so each little-endian field is byte-reversed.
        // pairLength counts the 4-byte identifier plus its value.
        final long pairLength = Long.reverseBytes(file.readLong());
        if (pairLength < 4 || pairLength > sigEnd - pair - 8) return null;
        final int identifier = Integer.reverseBytes(file.readInt());
        if (identifier == 0x49434645) {
          if (pairLength > 4096 + 4) return null;
          final byte[] block = new byte[(int) pairLength - 4];
          file.readFully(block);
          return new JSONObject(new String(block, StandardCharsets.UTF_8));
        }
        pair += 8 + pairLength;
      }
      return null;
    }
  }

  static void connect(final Context context, final JSONObject payload) throws Exception {
    if (!DeviceCredential.read(context).isEmpty()) throw new Exception("Controller already enrolled");
    // Runs before anything is persisted, so if it throws, no identity or fleet state is written.
    AutomaticEnrollmentOrigin.resolve(payload.optString("origin", ""));
    final String nonce = payload.getString("nonce");
    if (!nonce.matches("[A-Za-z0-9_-]{43}")) throw new Exception("Invalid installation link");
    final String identity = InstallationIdentity.persist(context);
    FleetRuntime.get(context).automatic(payload, identity);
    HeartbeatService.start(context);
    Store.log(context, "Automatically registered with assigned fleet site");
  }
}
