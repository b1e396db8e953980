/*
 * The archive's byte budgets: a report limit of 0 switches off the report cap and leaves each
 * command its entry cap.
 */
package au.com.quavilio.diagnostics;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The collector is fed a fake runner, so no real commands run and each call's byte cap can be
 * recorded.
 */
public class DiagnosticCollectorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void withoutAReportCapEachCommandKeepsItsEntryCap() throws Exception {
        List<Integer> caps = new ArrayList<>();
        // Each call writes "log line\n", which is 9 bytes, and reports 9 bytes with a success
        // outcome.
        DiagnosticCollector collector = new DiagnosticCollector((argv, output, maxOutputBytes, timeoutMillis) -> {
            caps.add(maxOutputBytes);
            Files.writeString(output, "log line\n");
            return new DiagnosticCollector.Result("success", "", 9, 0, 0);
        }, new DiagnosticCollector.Policy(1024, 0, 50, 1000));
        Path archive = collector.collect(folder.getRoot().toPath(), DiagnosticCollector.Mode.QUICK_LOGS, 35, Map.of());
        // Six commands ran and each got the full 1024-byte entry cap.
        assertEquals(Collections.nCopies(6, 1024), caps);
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // The archive holds seven entries, one more than the commands run.
            assertEquals(7, zip.size());
        }
    }
}
