package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.belleto.app.MainActivity;
import app.belleto.app.OperatorDataDatabase;

/** The started app's logbook: a finished QSO committed to it is stored once, shown in the log view and read back. */
@RunWith(RobolectricTestRunner.class)
public class StartedLogbookTest {
    private static final long START = 1_700_000_000_000L;

    @Before
    public void setUp() {
        OperatorDataDatabase.instance = null; // each test gets the database file of its own sandbox
    }

    @Test
    public void aCommittedQsoIsStoredOnceAndReadBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        QsoRecord2 qso = new QsoRecord2("K1ABC", START, START + 60_000L, RadioMode.parseOrNull("FT8"), 14_074_000L,
                "FN31", "-07", "-12", "W9XYZ", null, "", "", "", "", false, false, "", "", "EN52", false);

        // The durable write the QSO completion makes (TaskRunnable6 kind 8), on the app's logbook.
        WriteResult written = activity.logbookManager.commitQso(qso, null);
        assertEquals(1, written.resultCode);
        assertEquals(List.of("K1ABC"), binding.snapshotQsos().stream().map(r -> ((QsoRecord2) r).callsign).toList());
        // Logged again, it is already there.
        assertEquals(2, activity.logbookManager.commitQso(qso, null).resultCode);

        // Read back from the operator database, as the logbook reloads its view.
        List<QsoRecord2> rows = activity.logbookManager.reloadLogView("check");
        assertEquals(1, rows.size());
        QsoRecord2 stored = rows.get(0);
        assertEquals("K1ABC", stored.callsign);
        assertEquals(START, stored.startMillis);
        assertEquals(14_074_000L, stored.frequencyHz);
        assertEquals("-12", stored.rstReceived);
        assertTrue(binding.snapshotQsos().contains(stored));
    }
}
