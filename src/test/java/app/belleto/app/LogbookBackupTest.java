package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The JSON-lines logbook's edits: each takes a backup of the log as it was, and old backups are pruned. */
public class LogbookBackupTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static final long START = 1_700_000_000_000L;

    private static QsoLogEntry normal(String call, long start) {
        return new QsoLogEntry(call, start, DigitalMode.FT8, 14_074_000L, "FN31", "-07", "-12",
                "W9XYZ", ActivityKind.NORMAL, "ignored", "", "", "");
    }

    private static QsoLogEntry pota(String call) {
        return new QsoLogEntry(call, START + 60_000L, DigitalMode.FT4, 7_047_500L, "EM12", "+01", "-03",
                "W9XYZ", ActivityKind.POTA, "s1", "US-1234", "", "");
    }

    @Test
    public void editsBackUpTheLogFirstAndKeepTheNewestBackups() throws Exception {
        File privateDir = folder.newFolder("private");
        File publicDir = folder.newFolder("public");
        try (LogbookService logbook = new LogbookService(privateDir, publicDir, "qso-log.jsonl", 2)) {
            QsoLogEntry first = normal("K1ABC", START);
            QsoLogEntry second = normal("K1ABD", START + 30_000L);
            logbook.append(first);
            logbook.append(second);
            logbook.append(pota("N0CALL"));
            assertNull("appends take no backup", logbook.latestBackup());

            LogbookService.MutationResult deleted = logbook.delete(second, "2024-06-10T06:13:20Z");
            assertEquals(3, logbook.readLatestBackup().size());
            assertEquals(2, logbook.load().entries.size());
            assertTrue(new File(publicDir, "backups/" + deleted.backup.getName()).isFile());
            deleted.backup.setLastModified(START);

            LogbookService.MutationResult edited = logbook.replace(first, normal("K1ABE", START), "t2");
            edited.backup.setLastModified(START + 1_000L);
            assertEquals("K1ABC", logbook.readLatestBackup().get(0).callsign);

            // Clearing the Normal log keeps what it is given; the third backup pushes out the oldest.
            LogbookService.MutationResult cleared = logbook.clearNormal(List.of(pota("N0CALL")), "t3");
            List<QsoLogEntry> left = logbook.load().entries;
            assertEquals(1, left.size());
            assertEquals(ActivityKind.POTA, left.get(0).activityKind);
            assertFalse(deleted.backup.exists());
            assertTrue(edited.backup.exists() && cleared.backup.exists());
            assertEquals(2, new File(privateDir, "backups").list().length);
            assertEquals(1, Files.readAllLines(cleared.backup.toPath()).stream()
                    .filter(line -> line.contains("K1ABE")).count());
        }
    }
}
