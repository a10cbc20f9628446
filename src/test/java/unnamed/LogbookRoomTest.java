package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.belleto.app.OperatorDataDatabase;

/** The logbook in the operator Room database: a QSO appended, found again after a reload, kept once, deleted. */
@RunWith(RobolectricTestRunner.class)
public class LogbookRoomTest {
    private static final long START = 1_700_000_000_000L;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        OperatorDataDatabase.instance = null; // each test gets the database file of its own sandbox
    }

    private LogbookManager open() {
        return new LogbookManager(context, context.getSharedPreferences("logbook", 0), context.getFilesDir(),
                context.getNoBackupFilesDir(), new ActivityLog(), null);
    }

    private static QsoRecord2 ft8(String call, long start) {
        return new QsoRecord2(call, start, start + 60_000L, RadioMode.parseOrNull("FT8"), 14_074_000L, "FN31",
                "-07", "-12", "W9XYZ", null, "", "", "", "", false, false, "", "", "EN52", false);
    }

    @SuppressWarnings("unchecked")
    private static List<QsoRecord2> reloaded(LogbookManager logbook) {
        return logbook.reloadLogView("test");
    }

    @Test
    public void appendsReloadsKeepsOnceAndDeletes() {
        LogbookManager logbook = open();
        QsoRecord2 first = ft8("K1ABC", START);
        WriteResult written = logbook.appendQso(first);
        assertEquals(1, written.resultCode);
        assertEquals(1, logbook.logView.primaryItems.size());
        assertEquals(1, logbook.appendQso(ft8("N0CALL", START + 120_000L)).resultCode);

        // Another logbook on the same database reads both rows back.
        List<QsoRecord2> rows = reloaded(open());
        assertEquals(2, rows.size());
        QsoRecord2 stored = null;
        for (QsoRecord2 row : rows) if (row.recordId.equals(first.recordId)) stored = row;
        assertEquals("K1ABC", stored.callsign);
        assertEquals(START, stored.startMillis);
        assertEquals(14_074_000L, stored.frequencyHz);
        assertEquals("FN31", stored.gridSquare);
        assertEquals("-12", stored.rstReceived);

        // The same QSO appended twice is stored once and reported as already there.
        assertEquals(2, logbook.appendQso(first).resultCode);
        assertEquals(2, reloaded(logbook).size());

        logbook.deleteQso(new Descriptor(stored, null, "W9XYZ"));
        List<QsoRecord2> left = reloaded(logbook);
        assertEquals(1, left.size());
        assertEquals("N0CALL", left.get(0).callsign);
        assertTrue(logbook.logView.primaryItems.stream().noneMatch(r -> "K1ABC".equals(((QsoRecord2) r).callsign)));
    }

    @Test
    public void recordSpanningLinesIsNotAppended() throws Exception {
        File file = new File(context.getFilesDir(), "dedup.jsonl");
        try {
            DedupLogWriter.appendRecord(file, "{\"a\":1}\n{\"b\":2}");
        } catch (IOException refused) {
            // the log keeps one record per line
        }
        DedupLogWriter.forget(file);
        // A later one-line record equal to a part of it is new to the log.
        assertTrue(DedupLogWriter.appendRecord(file, "{\"a\":1}"));
        assertEquals(1, Files.readAllLines(file.toPath()).size());
    }

    @Test
    public void lowercaseActivationIdsKeepTheirOwnMetadataFiles() {
        LogbookManager logbook = open();
        File first = logbook.activityFile(new Activation("a1b2c3", ProgramId.POTA, new ArrayList<>(), START, 0L, false, false, false));
        File second = logbook.activityFile(new Activation("a1d2e3", ProgramId.POTA, new ArrayList<>(), START, 0L, false, false, false));
        assertEquals("A1B2C3.json", first.getName());
        assertEquals("A1D2E3.json", second.getName());
    }

    @Test
    public void deleteWithoutBackupLeavesTheJsonlLog() throws Exception {
        LogbookStore store = new LogbookStore(context.getFilesDir(), context.getNoBackupFilesDir());
        File file = (File) store.logFile.op;
        QsoRecord2 qso = ft8("K1ABC", START);
        ArrayList<QsoRecord2> entries = new ArrayList<>();
        entries.add(qso);
        QsoLogStore.writeAtomically(file, store.logFile.exportJsonl(entries));
        // Another backup holds the allocation, so no backup name can be reserved now.
        BackupAllocator.permits.acquire();
        try {
            store.runSync(new LogTask(store, "test", qso, 1));
        } catch (IllegalStateException refused) {
            // the delete is refused without its backup
        } finally {
            BackupAllocator.permits.release();
            store.close();
        }
        assertEquals(1, store.logFile.readEntries(file).size());
    }
}
