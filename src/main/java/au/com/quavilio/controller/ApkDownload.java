/*
 * Streams a downloaded APK to its file while feeding the digest, so the hash covers exactly the
 * bytes written. Used for Controller updates and for Fleet APK deployments.
 */
package au.com.quavilio.controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

final class ApkDownload {
    /**
     * Returns the number of bytes copied. The 100 MiB limit is checked on the bytes actually read,
     * since a server may send no length or a wrong one.
     */
    static long copy(InputStream in, OutputStream out, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int read; (read = in.read(buffer)) != -1; ) {
            total += read;
            if (total > 100L * 1024L * 1024L) throw new IOException("APK exceeds size limit");
            digest.update(buffer, 0, read);
            out.write(buffer, 0, read);
        }
        return total;
    }
}
