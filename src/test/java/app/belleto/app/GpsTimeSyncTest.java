package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ClockController;
import unnamed.ClockSource;
import unnamed.ClockState2;
import unnamed.SettingsStore;
import unnamed.TimeCandidate;

/**
 * UTC from GPS in the started app, beside ClockFromScreenTest (a fix at a slot's last second): the
 * clock's GNSS tracker stages a fix mid-slot, and a search without a fix times out.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTimeSyncTest {
    private static final long SLOT_BOUNDARY = 1_800_000_000_000L; // a multiple of the FT8 slot
    private static final int BOOT = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    private final SharedPreferences settings = app.getSharedPreferences("radio_io_harness", 0);

    @Before
    public void setUp() {
        Settings.Global.putInt(app.getContentResolver(), "boot_count", BOOT);
        // A new process: its clock is made for this boot when the activity starts.
        ClockController.processClock = null;
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // The next test's process makes its own clock for its own boot.
        ClockController.processClock = null;
    }

    /** Starts the app on a manual UTC stored earlier, then starts GPS as "Retry GPS lock" does. */
    private ClockController startAt(long manualUtc) {
        new SettingsStore(settings, 1, false).saveManualTime(BOOT, manualUtc, SystemClock.elapsedRealtimeNanos());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ClockController clock = activity.clockHolder.service;
        assertEquals(ClockSource.MANUAL, clock.clock.currentFix().authority);
        clock.gnssTracker.startTracking(false);
        return clock;
    }

    /** Hands GPS a fix; returns how far the clock ran meanwhile (each redrawn frame moves it). */
    private long fix(long utcMillis) {
        long start = SystemClock.elapsedRealtime();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.7);
        location.setLongitude(-72.7);
        location.setTime(utcMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return SystemClock.elapsedRealtime() - start;
    }

    @Test
    public void withoutALockTheSearchTimesOutAndOffersManualUtc() {
        ClockController clock = startAt(SLOT_BOUNDARY - 7_000L);
        ClockState2 searching = clock.buildStatus();
        assertTrue(searching.waitingForGps);
        assertEquals("ACQUIRING \u00b7 waiting for a GNSS fix", searching.gnssDetail);
        assertFalse("no manual entry while GPS searches", searching.manualEditable);
        // No fix comes: the tracker's 45 s lock timeout ends the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        ClockState2 timedOut = clock.buildStatus();
        assertFalse(timedOut.waitingForGps);
        assertTrue("manual UTC entry is offered after the timeout", timedOut.manualEditable);
    }

    @Test
    public void aFixMidSlotIsStagedAndLeavesTheClockAlone() {
        ClockController clock = startAt(SLOT_BOUNDARY - 7_000L);
        long before = clock.currentUtcMillis();
        long ran = fix(before + 2_000L);

        TimeCandidate now = clock.clock.currentFix();
        assertEquals(ClockSource.MANUAL, now.authority);
        assertEquals(before + ran, now.utcMillis);
        assertTrue(clock.hasGnssFix());
        assertEquals("PENDING \u00b7 fresh fix will apply at the next safe slot boundary",
                clock.buildStatus().gnssDetail);
    }
}
