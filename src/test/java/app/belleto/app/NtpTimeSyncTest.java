package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.DateTimeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedSystemClock;

import unnamed.ClockController;
import unnamed.ClockSource;
import unnamed.SettingsStore;

/**
 * UTC from the network in the started app. The program takes Android's network time (the time
 * the platform keeps from its NTP server, SystemClock.currentNetworkTimeClock) when the clock
 * panel's "Retry Android Time" asks for a sample, and applies it only in the last second of a slot
 * with TX idle (ClockFromScreenTest); mid-slot it waits, and without network time the panel says why.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NtpTimeSyncTest.PlatformNetworkClock.class)
public class NtpTimeSyncTest {
    private static final long SLOT_BOUNDARY = 1_800_000_000_000L; // a multiple of the FT8 slot
    private static final int BOOT = 3;

    /** The platform's NTP-synchronized network clock: networkUtc at the current uptime, or none. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class PlatformNetworkClock extends ShadowPausedSystemClock {
        static Long networkUtc;
        static long sampledAtUptime;

        @Implementation
        protected static synchronized long currentNetworkTimeMillis() {
            if (networkUtc == null) {
                throw new DateTimeException("Missing network time fix");
            }
            return networkUtc + SystemClock.uptimeMillis() - sampledAtUptime;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("radio_io_harness", 0);

    @Before
    public void setUp() {
        // Frames the screen draws would move Robolectric's clock on between a reading and its check.
        ShadowChoreographer.setPaused(true);
        Settings.Global.putInt(app.getContentResolver(), "boot_count", BOOT);
        // A new process: its clock is made for this boot when the activity starts.
        ClockController.processClock = null;
        PlatformNetworkClock.networkUtc = null;
    }

    @After
    public void tearDown() {
        // The next test's process makes its own clock for its own boot.
        ClockController.processClock = null;
    }

    /** Starts the app on a manual UTC stored earlier; the network clock reads aheadMillis more. */
    private ClockController startAt(long manualUtc, Long aheadMillis) {
        new SettingsStore(settings, 1, false).saveManualTime(BOOT, manualUtc, SystemClock.elapsedRealtimeNanos());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ClockController clock = activity.clockHolder.service;
        assertEquals(ClockSource.MANUAL, clock.clock.currentFix().authority);
        if (aheadMillis != null) {
            PlatformNetworkClock.networkUtc = clock.currentUtcMillis() + aheadMillis;
            PlatformNetworkClock.sampledAtUptime = SystemClock.uptimeMillis();
        }
        return clock;
    }

    @Test
    public void aSampleMidSlotWaitsForTheSlotBoundary() {
        ClockController clock = startAt(SLOT_BOUNDARY - 7_000L, 1_200L);
        long before = clock.currentUtcMillis();
        clock.androidTime.refreshNetworkTime(true);
        assertEquals(ClockSource.MANUAL, clock.clock.currentFix().authority);
        assertEquals(before, clock.currentUtcMillis());
        assertEquals("PENDING \u00b7 sample will apply at the next safe slot boundary",
                clock.buildStatus().androidTimeDetail);
    }

    @Test
    public void withoutNetworkTimeTheClockStaysManualAndThePanelSaysWhy() {
        ClockController clock = startAt(SLOT_BOUNDARY - 500L, null);
        clock.androidTime.refreshNetworkTime(true);
        assertEquals(ClockSource.MANUAL, clock.clock.currentFix().authority);
        assertEquals("UNAVAILABLE \u00b7 Missing network time fix", clock.buildStatus().androidTimeDetail);
    }
}
