package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The JSON-lines logbook: a master file and one routed copy per activity session. */
public class LogbookJsonlTest {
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

    private static long lines(File file) throws IOException {
        return Files.readAllLines(file.toPath()).stream().filter(line -> !line.isEmpty()).count();
    }

    @Test
    public void appendsOnceRoutesCopiesAndLoadsBack() throws Exception {
        QsoLogRepository log = new QsoLogRepository(folder.getRoot(), "qso-log.jsonl");
        log.append(normal("k1abc", START));
        log.append(pota("N0CALL"));
        log.append(normal("K1ABC", START));

        assertEquals(2, lines(log.masterFile()));
        assertEquals(1, lines(log.activityFile(ActivityKind.NORMAL, "NORMAL")));
        assertEquals(1, lines(log.activityFile(ActivityKind.POTA, "s1")));
        assertTrue(new File(folder.getRoot(), "activity-logs/POTA/S1.jsonl").exists());

        QsoLogRepository.LoadResult loaded = new QsoLogRepository(folder.getRoot(), "qso-log.jsonl").load();
        assertEquals(2, loaded.entries.size());
        QsoLogEntry first = loaded.entries.get(0);
        assertEquals("K1ABC", first.callsign);
        assertEquals(START, first.qsoStartMillis);
        assertEquals(DigitalMode.FT8, first.mode);
        assertEquals("US-1234", loaded.entries.get(1).myActivityReference);
    }

    @Test
    public void loadCountsDuplicateAndDamagedLines() throws Exception {
        QsoLogRepository log = new QsoLogRepository(folder.getRoot(), "qso-log.jsonl");
        log.append(normal("K1ABC", START));
        String line = Files.readAllLines(log.masterFile().toPath()).get(0);
        try (FileWriter writer = new FileWriter(log.masterFile(), true)) {
            writer.write(line + "\n{\"callsign\":\n");
        }
        QsoLogRepository.LoadResult loaded = log.load();
        assertEquals(1, loaded.entries.size());
        assertEquals(1, loaded.duplicateLines);
        assertEquals(1, loaded.malformedLines);
    }

    @Test
    public void editsAndDeletesInBothFilesAndRefusesWhatCannotBeDone() throws Exception {
        QsoLogRepository log = new QsoLogRepository(folder.getRoot(), "qso-log.jsonl");
        QsoLogEntry kept = normal("K1ABC", START);
        QsoLogEntry typo = normal("K1ABD", START + 30_000L);
        log.append(kept);
        log.append(typo);

        QsoLogEntry fixed = normal("K1ABE", START + 30_000L);
        log.replace(typo, fixed);
        File routed = log.activityFile(ActivityKind.NORMAL, "NORMAL");
        assertEquals("K1ABE", log.read(routed).get(1).callsign);
        assertEquals("K1ABE", log.load().entries.get(1).callsign);

        try {
            log.replace(fixed, pota("K1ABE"));
            fail("a QSO was moved between activity logs");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("activity logs"));
        }

        log.delete(fixed);
        assertEquals(1, lines(log.masterFile()));
        assertEquals(1, log.read(routed).size());
        try {
            log.delete(fixed);
            fail("deleting a QSO that is gone succeeded");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("no longer in the log"));
        }
        assertFalse(log.load().entries.isEmpty());
    }
}
