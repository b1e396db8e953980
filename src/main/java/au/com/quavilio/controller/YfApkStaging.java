/*
 * Stages an APK for the manufacturer installer in the app's external "yf-install" folder, where
 * the firmware receiver can read it. create makes an empty .pending file, open writes it, publish
 * renames it to .apk and discard removes whichever of the two exists. discardRecorded removes a
 * staged file recorded in an install journal, but only when it lies directly inside that folder.
 */
package au.com.quavilio.controller;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

final class YfApkStaging {
    private static final String FOLDER = "yf-install";

    final File file;
    final Uri uri;
    private final File published;

    private YfApkStaging(File file) {
        this.file = file;
        this.uri = Uri.fromFile(file);
        String name = file.getName();
        published = new File(file.getParentFile(), name.substring(0, name.length() - ".pending".length()) + ".apk");
    }

    static YfApkStaging create(Context context) throws IOException {
        File folder = context.getExternalFilesDir(FOLDER);
        if (folder == null) throw new IOException("Shared storage unavailable");
        File file = new File(folder, UUID.randomUUID() + ".pending");
        if (!file.createNewFile()) throw new IOException("Staging file could not be created");
        return new YfApkStaging(file);
    }

    ParcelFileDescriptor open() throws IOException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    File publish() throws IOException {
        if (!file.renameTo(published)) throw new IOException("Staged APK could not be published");
        return published;
    }

    void discard() {
        file.delete();
        published.delete();
    }

    /** Deletes the recorded path and a file:// uri, each only when it is inside the staging folder. */
    static void discardRecorded(Context context, String path, String uri) {
        File folder = context.getExternalFilesDir(FOLDER);
        if (folder == null) return;
        Uri recorded = Uri.parse(uri);
        for (String candidate : new String[] {path, "file".equals(recorded.getScheme()) ? recorded.getPath() : ""}) {
            if (candidate == null || candidate.isEmpty()) continue;
            try {
                // Canonical forms, so a recorded path with .. or a link cannot leave the folder.
                File staged = new File(candidate).getCanonicalFile();
                if (folder.getCanonicalFile().equals(staged.getParentFile())) staged.delete();
            } catch (IOException ignored) {
                // An unresolvable path is left alone.
            }
        }
    }
}
