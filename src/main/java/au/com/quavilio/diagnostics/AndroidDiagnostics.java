/*
 * Builds a DiagnosticService for one device identity. That identity names the service's storage
 * directory. The service also gets an ordered attribute map describing the build, process and
 * granted permissions, plus a collector that redacts the given tokens. Its fault-history
 * policy takes retention window and size limits from the "controller" preferences.
 */
package au.com.quavilio.diagnostics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

public final class AndroidDiagnostics {
    private AndroidDiagnostics() {}

    public static DiagnosticService create(Context context, String historyIdentity,
            List<String> redactions, DiagnosticService.Observer observer, Supplier<String> controllerLog)
            throws IOException {
        Context appContext = context.getApplicationContext();
        // Requires exactly 64 lowercase hex characters; the value also becomes a directory name
        // below, so this keeps it a single path segment.
        if (!historyIdentity.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid private history identity");
        }
        // LinkedHashMap keeps the attributes in insertion order.
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("deviceId", historyIdentity);
        attributes.put("manufacturer", Build.MANUFACTURER);
        attributes.put("model", Build.MODEL);
        attributes.put("androidVersion", Build.VERSION.RELEASE);
        attributes.put("firmwareFingerprint", Build.FINGERPRINT);
        attributes.put("uid", Integer.toString(android.os.Process.myUid()));
        attributes.put("processId", Integer.toString(android.os.Process.myPid()));
        // Time since boot when the service is created, including deep sleep.
        attributes.put("serviceStartedUptimeMillis", Long.toString(SystemClock.elapsedRealtime()));
        attributes.put("logcatTimezone", TimeZone.getDefault().getID());
        // Reports only whether the permission is granted; which log buffers are actually readable
        // is not checked.
        attributes.put("logcatScope", appContext.checkSelfPermission(Manifest.permission.READ_LOGS)
                == PackageManager.PERMISSION_GRANTED
                ? "READ_LOGS granted; firmware may still restrict buffers"
                : "App UID only; READ_LOGS not granted");
        attributes.put("dumpPermission", appContext.checkSelfPermission(Manifest.permission.DUMP)
                == PackageManager.PERMISSION_GRANTED ? "granted" : "not granted");
        attributes.put("executionContext", "Controller application UID; background service and Device Owner do not confer shell/root privileges");
        // The policy's first argument converts stored minutes to milliseconds, e.g. the default 60
        // gives 3,600,000 ms. The second is a fixed 604,800,000 ms (seven days). The third
        // converts stored MiB to bytes, so the default 64 gives 67,108,864.
        return new DiagnosticService(
                appContext.getFilesDir().toPath().resolve("diagnostics-v2").resolve(historyIdentity),
                new DiagnosticCollector(new ProcessRunner(redactions),
                        DiagnosticCollector.Policy.fullExport(), controllerLog),
                new FaultHistory.Policy(
                        appContext.getSharedPreferences("controller", Context.MODE_PRIVATE)
                                .getLong("diagnosticHistoryMinutes", 60L) * 60_000L,
                        7L * 24L * 60L * 60_000L,
                        appContext.getSharedPreferences("controller", Context.MODE_PRIVATE)
                                .getLong("diagnosticHistoryMiB", 64L) * 1024L * 1024L,
                        64L * 1024L * 1024L, 120),
                Build.VERSION.SDK_INT, attributes, observer);
    }
}
