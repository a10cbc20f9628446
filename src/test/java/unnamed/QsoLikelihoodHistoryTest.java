/*
 * Exercises the likelihood tracker over Robolectric shared preferences. Each tracker is built with
 * a clock time, reads the saved state and may close a stale open attempt at that time. begin opens
 * an attempt, markReply updates it, and cancel or a newer begin closes it. Each closed attempt
 * becomes a JSON history record and a count in a calibration bucket keyed by mode, band and a
 * number. Every tracker is closed before the next is built over the same preferences. The tests
 * cover an attempt left open across a restart, a superseding call, and damaged stored state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The QSO likelihood record: an attempt outlives a restart, then counts in its calibration bucket. */
@RunWith(RobolectricTestRunner.class)
public class QsoLikelihoodHistoryTest {
    /**
     * Fixed base time. Every other clock value is an offset from it in milliseconds.
     */
    private static final long T = 1_700_000_000_000L;
    private SharedPreferences preferences;
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("likelihood", 0);
    }

    /** Built as the attach builds it: saves go through a tracked I/O queue. */
    private LikelihoodTracker tracker(long now) {
        return new LikelihoodTracker(preferences, new SwitchedCallback(0, new TaskExecutorRegistry(), TaskType.IO),
                log::add, now);
    }

    /**
     * Only the lower bound and percent vary. In both tests the bucket number matches the lower
     * bound's tens digit: 42 gives 4 and 95 gives 9.
     */
    private static QsoLikelihood estimate(int lowerBound, int percent) {
        return new QsoLikelihood(true, lowerBound, percent, 2, 80, 90, 70, "rf=80 link=90 op=70");
    }

    @Test
    public void anAttemptLeftOpenOverARestartIsClosedAsFailed() throws Exception {
        LikelihoodTracker first = tracker(T);
        // The call is stored trimmed and upper-cased, so later lookups by "K1ABC" match it.
        first.begin(" k1abc ", FtMode.FT8, Band.B20, estimate(42, 60), T);
        first.markReply(T + 15_000L, "K1ABC");
        first.close();

        // Back within ten minutes: the attempt is still open.
        LikelihoodTracker soon = tracker(T + 600_000L);
        // At exactly 600 000 ms the attempt is still open, and the reply seen before the restart
        // is kept.
        assertTrue(soon.isActiveFor("K1ABC"));
        assertTrue(soon.active.replyObserved);
        soon.close();

        LikelihoodTracker later = tracker(T + 600_001L);
        // One millisecond later the open attempt is closed as failed. It is stamped with the new
        // tracker's construction time and counted as an attempt without success.
        assertNull(later.active);
        assertEquals(1, later.history.length());
        JSONObject record = later.history.getJSONObject(0);
        assertEquals("restart-timeout", record.getString("outcome"));
        assertFalse(record.getBoolean("completed"));
        assertEquals(T + 600_001L, record.getLong("endedMillis"));
        AttemptStats bucket = (AttemptStats) later.calibration.entries.get("FT8|B20|4");
        assertEquals(1, bucket.attempts);
        assertEquals(0, bucket.successes);
        assertTrue(log.contains("QSO likelihood outcome: call=K1ABC predicted=60% completed=false replyObserved=true"
                + " retries=0 outcome=restart-timeout"));
        later.close();
        // Building another tracker does not record the same attempt again.
        assertEquals(1, tracker(T + 700_000L).history.length());
    }

    @Test
    public void aNewCallSupersedesTheOpenAttemptAndDamagedStateStartsClean() throws Exception {
        LikelihoodTracker tracker = tracker(T);
        tracker.begin("K1ABC", FtMode.FT8, Band.B20, estimate(42, 60), T);
        // A begin for another call closes the open one as "superseded" before opening the new
        // attempt. Lookup by "n0call" also ignores case.
        tracker.begin("N0CALL", FtMode.FT8, Band.B20, estimate(95, 97), T + 30_000L);
        assertTrue(tracker.isActiveFor("n0call"));
        assertEquals("superseded", tracker.history.getJSONObject(0).getString("outcome"));
        // The retry count passed to cancel is stored in the record, and the attempt counts in
        // bucket 9.
        tracker.cancel(3, T + 60_000L, "N0CALL", "no-reply");
        assertEquals(2, tracker.history.length());
        assertEquals(3, tracker.history.getJSONObject(1).getInt("retries"));
        assertEquals(1, ((AttemptStats) tracker.calibration.entries.get("FT8|B20|9")).attempts);
        tracker.close();

        // Truncated JSON under the state key: the new tracker logs why and starts with empty
        // history and calibration instead of throwing.
        preferences.edit().putString("qso_likelihood_calibration_v1", "{\"history\": [").commit();
        LikelihoodTracker clean = tracker(T);
        assertEquals(0, clean.history.length());
        assertTrue(clean.calibration.entries.isEmpty());
        assertTrue(log.get(log.size() - 1).startsWith("QSO likelihood state unavailable; starting clean: "));
    }
}
