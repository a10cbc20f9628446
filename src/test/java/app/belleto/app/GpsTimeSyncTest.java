package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UTC from GPS: a fix is applied at an idle slot boundary, staged mid-slot, and a lost lock opens manual entry. */
@RunWith(RobolectricTestRunner.class)
public class GpsTimeSyncTest {
    private static final long BOUNDARY = 1_700_000_010_000L; // a multiple of the FT8 slot
    private static final long LOCK_TIMEOUT = 60_000L;

    static final class Host implements LocationTimeCoordinator.Host {
        final List<String> calls = new ArrayList<>();
        long appClock;
        boolean gpsWritten;
        @Override public boolean hasFineLocationPermission() { return true; }
        @Override public boolean hasGpsHardware() { return true; }
        @Override public boolean gpsLocationAvailable() { return false; }
        @Override public void permissionRequestStarted() { calls.add("permission"); }
        @Override public DigitalMode selectedMode() { return DigitalMode.FT8; }
        @Override public long appClockMillis() { return appClock; }
        @Override public boolean txInteractionLocked() { return false; }
        @Override public void updateGrid(Location location, String source, boolean physical, boolean writeOwn) {
            if (writeOwn) gpsWritten = true;
        }
        @Override public void maybeAutoArmTransmit() { calls.add("arm"); }
        @Override public void wakeReceiveLoop() { calls.add("wake"); }
        @Override public void discardPreparedTransmit() { calls.add("discard"); }
        @Override public void resetPostTxReceive() { calls.add("reset"); }
        @Override public void renderDecodes() { }
        @Override public void refreshGridUi() { }
        @Override public void renderWorkflow() { }
        @Override public void append(String message) { calls.add(message); }
        @Override public void diagnostic(String message) { }
    }

    private LocationManager manager;
    private Host host;
    private LocationTimeCoordinator gps;

    @Before
    public void setUp() {
        manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host = new Host();
        gps = new LocationTimeCoordinator(null, null, manager, new Handler(Looper.getMainLooper()), host, 7,
                LOCK_TIMEOUT);
    }

    private void fix(long utcMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.7);
        location.setLongitude(-72.7);
        location.setTime(utcMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFixTwoSecondsAheadCorrectsTheClockAtTheSlotBoundary() {
        host.appClock = BOUNDARY + 100L;
        gps.requestGrid();
        assertTrue(gps.state().searchInProgress());

        fix(BOUNDARY + 2_100L);
        assertTrue(gps.state().lockedThisRun());
        assertFalse(gps.hasPendingClockFix());
        assertTrue(host.gpsWritten);
        assertTrue(host.calls.contains("GPS corrected UTC by 2000 ms. Future transmissions were realigned to the "
                + "refreshed clock."));
        assertTrue(host.calls.containsAll(List.of("discard", "reset", "wake", "arm")));
    }

    @Test
    public void aFixMidSlotWaitsForTheBoundaryAndASmallCorrectionKeepsTheTransmission() {
        host.appClock = BOUNDARY + 5_000L;
        gps.requestGrid();
        fix(BOUNDARY + 5_200L);
        assertTrue(gps.hasPendingClockFix());
        assertFalse(host.gpsWritten);

        gps.maybeApplyPendingFix();
        assertTrue("still mid-slot", gps.hasPendingClockFix());

        // Ten seconds on: the fix extrapolates to BOUNDARY + 15.2 s, the app clock reads 100 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000L));
        host.appClock = BOUNDARY + 15_000L + 300L;
        gps.maybeApplyPendingFix();
        assertFalse(gps.hasPendingClockFix());
        assertTrue(host.gpsWritten);
        assertTrue(host.calls.contains("wake"));
        assertFalse("a 200 ms correction must not discard the prepared transmission",
                host.calls.contains("discard") || host.calls.contains("arm"));
    }

    @Test
    public void noLockOrADisabledProviderOpensManualEntry() {
        host.appClock = BOUNDARY;
        gps.requestGrid();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LOCK_TIMEOUT));
        assertFalse(gps.state().searchInProgress());
        assertTrue(gps.state().fallbackAllowed());
        assertTrue(host.calls.contains("GPS lock timed out. Manual UTC time and grid entry are now available."));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.calls.clear();
        gps.requestGrid();
        assertTrue(gps.state().fallbackAllowed());
        assertTrue(host.calls.contains("GPS provider is disabled. Enable Location/GPS in Android settings."));
    }

    @Test
    public void manualEntryTakesOnlyCalendarValidUtc() {
        assertEquals(1_709_208_000_000L, ManualUtcClock.parse(" 2024-02-29 12:00:00 "));
        assertEquals("2024-02-29 12:00:00", ManualUtcClock.format(1_709_208_000_000L));
        for (String wrong : new String[] {"2023-02-29 12:00:00", "2024-02-29 24:00:00", "2024-02-29 12:00:00Z",
                "2024-02-29 12:00", null}) {
            assertEquals(wrong, -1L, ManualUtcClock.parse(wrong));
        }
    }
}
