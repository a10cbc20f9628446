package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which UTC the app keeps: the stored GPS, NTP and manual anchors, aged on the elapsed counter. */
@RunWith(RobolectricTestRunner.class)
public class UtcSourcePriorityTest {
    private static final long SECOND_NANOS = 1_000_000_000L;
    private static final long HOUR_NANOS = 3_600L * SECOND_NANOS;
    private static final long NTP_UTC = 1_700_000_000_000L;
    private static final long GPS_UTC = NTP_UTC + 7L * 3_600_000L + 250L;
    private static final long MANUAL_UTC = 1_800_000_000_000L;
    private static final long WRONG_SYSTEM_UTC = 5_000L;

    private final long[] elapsed = {1_000L * SECOND_NANOS};
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("clock", Context.MODE_PRIVATE);
    private final ClockPreferenceStore store = new ClockPreferenceStore(preferences);
    private final ClockSynchronizationController clock =
            new ClockSynchronizationController(store, () -> elapsed[0], () -> WRONG_SYSTEM_UTC);

    private void advance(long nanos) {
        elapsed[0] += nanos;
    }

    @Test
    public void ntpThenCachedGpsThenManualKeepUtcAndTheSystemClockIsTheLastResort() {
        long start = elapsed[0];
        assertEquals(WRONG_SYSTEM_UTC, clock.nowMillis());
        assertEquals("system UTC fallback (no synchronized clock)", clock.sourceDescription());
        assertFalse(clock.synchronizedClockAvailable());

        clock.applyNtpClock(NTP_UTC, start);
        advance(10L * SECOND_NANOS);
        assertEquals(NTP_UTC + 10_000L, clock.nowMillis());
        assertEquals("NTP pool.ntp.org+10s", clock.sourceDescription());

        // A GPS fix seven hours on: without a GPS lock in this run, a fresh NTP anchor still wins.
        elapsed[0] = start + 7L * HOUR_NANOS;
        store.applyGpsFix("FN31pr", 41.7, -72.7, GPS_UTC, elapsed[0], true, false);
        assertEquals(NTP_UTC + 7L * 3_600_000L, clock.nowMillis());

        // NTP older than 12 hours gives way to the stored GPS anchor, which is 5 h 1 s old.
        elapsed[0] = start + 12L * HOUR_NANOS + SECOND_NANOS;
        assertEquals(GPS_UTC + 5L * 3_600_000L + 1_000L, clock.nowMillis());
        assertEquals("extrapolated GPS+18001s", clock.sourceDescription());
        assertTrue(clock.gpsClockAvailable());
        assertFalse(clock.ntpClockAvailable());

        // A manual time replaces the GPS anchor and runs on from the moment it is set, at any age.
        clock.applyManualClock(MANUAL_UTC);
        assertFalse(clock.gpsClockAvailable());
        assertTrue(clock.manualClockActive());
        advance(30L * 24L * HOUR_NANOS);
        assertEquals(MANUAL_UTC + 30L * 24L * 3_600_000L, clock.nowMillis());
        assertEquals("manual UTC fallback", clock.sourceDescription());
        assertFalse(clock.synchronizedClockAvailable());
    }

    @Test
    public void staleGpsAndAnchorsFromBeforeARebootAreNotTrusted() {
        long start = elapsed[0];
        store.applyGpsFix("FN31pr", 41.7, -72.7, GPS_UTC, start, true, false);
        elapsed[0] = start + 6L * HOUR_NANOS;
        assertEquals(GPS_UTC + 6L * 3_600_000L, clock.nowMillis());
        advance(1_000_000L);
        assertEquals(WRONG_SYSTEM_UTC, clock.nowMillis());

        // After a reboot the elapsed counter starts again below the anchors' counter values.
        long anchored = elapsed[0];
        clock.applyNtpClock(NTP_UTC, anchored);
        clock.applyManualClock(MANUAL_UTC);
        elapsed[0] = 5L * SECOND_NANOS;
        assertEquals(WRONG_SYSTEM_UTC, clock.nowMillis());
        assertEquals(-1L, clock.ntpClockAgeMillis());
        assertFalse(clock.manualClockActive());

        // Non-positive NTP input leaves the stored anchor as it was; NTP outranks the manual time.
        elapsed[0] = anchored + 10L * SECOND_NANOS;
        clock.applyNtpClock(0L, elapsed[0]);
        assertEquals(NTP_UTC + 10_000L, clock.nowMillis());
    }
}
