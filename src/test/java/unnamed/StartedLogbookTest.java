package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.belleto.app.MainActivity;
import app.belleto.app.OperatorDataDatabase;

/** The started app's logbook: a finished QSO logged by the QSO completion is stored once, shown in the log view and read back. */
@RunWith(RobolectricTestRunner.class)
public class StartedLogbookTest {
    private static final long START = 1_700_000_000_000L;

    @Before
    public void setUp() {
        OperatorDataDatabase.instance = null; // each test gets the database file of its own sandbox
    }

    /**
     * Logs the QSO as the completion does (QsoCompletionController.submitLog: its pending queue hands
     * it to the writer over the operating persistence, which commits it on the logbook's worker);
     * the outcome reaches the caller on the UI thread.
     */
    private static TaggedMessage logThroughCompletion(MainActivity activity, QsoRecord2 qso) throws InterruptedException {
        List<Object> outcome = new CopyOnWriteArrayList<>();
        activity.qsoCompletion.submitLog(qso, false, outcome::add);
        for (int i = 0; i < 500 && outcome.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, outcome.size());
        return (TaggedMessage) outcome.get(0);
    }

    @Test
    public void aCommittedQsoIsStoredOnceAndReadBack() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        QsoRecord2 qso = new QsoRecord2("K1ABC", START, START + 60_000L, RadioMode.parseOrNull("FT8"), 14_074_000L,
                "FN31", "-07", "-12", "W9XYZ", null, "", "", "", "", false, false, "", "", "EN52", false);

        // Logged by the QSO completion: logged and announced.
        TaggedMessage written = logThroughCompletion(activity, qso);
        assertEquals(1, written.code);
        assertTrue(written.strict);
        assertEquals(List.of("K1ABC"), binding.snapshotQsos().stream().map(r -> ((QsoRecord2) r).callsign).toList());
        // Logged again, it is already there and not announced.
        TaggedMessage again = logThroughCompletion(activity, qso);
        assertEquals(2, again.code);
        assertFalse(again.strict);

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
