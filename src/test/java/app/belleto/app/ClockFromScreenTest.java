package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standins.StartedApp;
import unnamed.ClockAuthorityPanel;
import unnamed.ClockController;
import unnamed.ClockSource;
import unnamed.ConnectionState;
import unnamed.PageType;

/**
 * UTC and the grid from the clock panel on the STATION page, with the stand-in IC-7300 receiving:
 * without GPS hardware Retry GPS offers manual UTC, Set UTC sets it and Decode Sync is offered on
 * it; Retry Android Time takes the network time at a slot's last second; and the GPS fixes the
 * location service gives set UTC and the grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NtpTimeSyncTest.PlatformNetworkClock.class)
public class ClockFromScreenTest {
    @After
    public void tearDown() {
        // The next test's process makes its own clock for its own boot.
        ClockController.processClock = null;
    }

    private static BooleanSupplier lastSecondOfSlot(ClockController clock) {
        return () -> Math.floorMod(clock.currentUtcMillis(), 15_000L) >= 14_200L;
    }

    /** Selects a section of the STATION page shown: its button in the page's section row. */
    private static void selectSection(StartedApp app, int title) {
        ArrayList<View> found = new ArrayList<>();
        app.activity.getWindow().getDecorView().findViewsWithText(found, app.activity.getString(title), View.FIND_VIEWS_WITH_TEXT);
        found.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
        app.idle();
    }

    /** The STATION page's clock section. */
    private static ClockAuthorityPanel openClockPanel(StartedApp app) {
        MainActivity activity = app.activity;
        activity.views.workspace.tabButtons.get(PageType.STATION).performClick();
        app.idle();
        selectSection(app, R.string.clock_authority_title);
        ClockAuthorityPanel panel = activity.views.timeAuthorityLabel;
        assertTrue(panel.attachedLayout.isAttachedToWindow());
        return panel;
    }

    /**
     * The operator's answer to the location prompt, handed back as the platform hands it back (so
     * the prompt is over and the next request asks again); a grant is given in the system first.
     */
    private static void answerLocationPrompt(StartedApp app, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals("android.permission.ACCESS_FINE_LOCATION", asked.requestedPermissions[0]);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) {
            shadowOf(app.activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result, result});
        shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                Activity.RESULT_OK, answer);
        app.idle();
    }

    @Test
    public void retryGpsAsksForLocationAndADenialIsShown() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ClockController.processClock = null;
        shadowOf(application.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
        shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            ClockAuthorityPanel panel = openClockPanel(app);
            Button retry = (Button) panel.gnssRow.actionButton;
            assertTrue(retry.isShown() && retry.getWidth() > 0);
            retry.performClick();
            app.idle();
            // Asked through the activity's location launcher; the operator denies.
            answerLocationPrompt(app, false);
            assertTrue(panel.gnssRow.detailView.getText().toString(), panel.gnssRow.detailView.getText().toString().contains("denied"));
            // Retry GPS asks again; granted, the search starts, and the section shows it.
            retry.performClick();
            app.idle();
            answerLocationPrompt(app, true);
            assertTrue(panel.gnssRow.detailView.getText().toString(), panel.gnssRow.detailView.getText().toString().startsWith("ACQUIRING"));
        }
    }

    @Test
    public void withNoFixTheStartsGpsSearchTimesOutAndUtcIsSetByHand() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ClockController.processClock = null;
        NtpTimeSyncTest.PlatformNetworkClock.networkUtc = null;
        shadowOf(application.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
        shadowOf(application).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.RECORD_AUDIO");
        shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            ClockController clock = app.activity.clockHolder.service;
            ClockAuthorityPanel panel = openClockPanel(app);
            Button gnss = (Button) panel.gnssRow.actionButton;
            // Once the startup sequence is through, the search begun at the start waits for GPS.
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> !gnss.isEnabled()));
            // No fix comes: the GPS search begun at the start times out after 45 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
            assertTrue(gnss.isEnabled() && gnss.isShown() && gnss.getWidth() > 0);
            assertTrue(panel.setUtcButton.isShown() && panel.setUtcButton.getWidth() > 0);
            panel.utcEditText.setText("2030-01-02 25:04:05");
            panel.setUtcButton.performClick();
            app.idle();
            assertEquals("Enter UTC as yyyy-MM-dd HH:mm:ss", String.valueOf(panel.utcEditText.getError()));
            panel.utcEditText.setText("2030-01-02 03:04:05");
            panel.setUtcButton.performClick();
            app.idle();
            assertEquals(ClockSource.MANUAL, clock.clock.currentFix().authority);
        }
    }

    @Test
    public void manualNetworkAndGpsTimeAreTakenFromTheClockPanel() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // A new process makes its clock.
        ClockController.processClock = null;
        NtpTimeSyncTest.PlatformNetworkClock.networkUtc = null;
        shadowOf(application).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.RECORD_AUDIO");
        LocationManager locations = application.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            MainActivity activity = app.activity;
            ClockController clock = activity.clockHolder.service;
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> activity.radioSession.getMode() == ConnectionState.RX));
            ClockAuthorityPanel panel = openClockPanel(app);

            // No GPS hardware: Retry GPS ends the search and manual UTC is offered.
            assertFalse(panel.setUtcButton.isEnabled());
            ((Button) panel.gnssRow.actionButton).performClick();
            app.idle();
            assertTrue(panel.setUtcButton.isEnabled());
            assertFalse("Decode Sync refines a manual UTC", panel.runDecodeSyncButton.isEnabled());
            panel.utcEditText.setText("2030-01-02 03:04:05");
            panel.setUtcButton.performClick();
            app.idle();
            assertEquals(ClockSource.MANUAL, clock.clock.currentFix().authority);
            assertEquals(1_893_553_445_000L, clock.currentUtcMillis(), 2_000L);
            assertTrue(panel.runDecodeSyncButton.isEnabled());

            // Android's network time, sampled at a slot's last second.
            NtpTimeSyncTest.PlatformNetworkClock.networkUtc = System.currentTimeMillis();
            NtpTimeSyncTest.PlatformNetworkClock.sampledAtUptime = SystemClock.uptimeMillis();
            assertTrue(app.runUntil(Duration.ofSeconds(16), lastSecondOfSlot(clock)));
            ((Button) panel.androidTimeRow.actionButton).performClick();
            app.idle();
            assertEquals(ClockSource.NETWORK, clock.clock.currentFix().authority);
            assertEquals(System.currentTimeMillis(), clock.currentUtcMillis(), 2_000L);

            // GPS fixes, once a second early in a slot (2-4 s in), until one is staged for the
            // slot's boundary; UTC stays on the network time until then.
            shadowOf(application.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
            long[] nextFix = {0L};
            assertTrue(app.runUntil(Duration.ofSeconds(30), () -> {
                if (panel.gnssRow.detailView.getText().toString().startsWith("PENDING")) return true;
                long inSlot = Math.floorMod(clock.currentUtcMillis(), 15_000L);
                if (SystemClock.uptimeMillis() < nextFix[0] || inSlot < 2_000L || inSlot > 4_000L) return false;
                nextFix[0] = SystemClock.uptimeMillis() + 1_000L;
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(41.7);
                fix.setLongitude(-72.7);
                fix.setTime(System.currentTimeMillis() + 3_000L);
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locations).simulateLocation(fix);
                return false;
            }));
            assertEquals(activity.getString(R.string.active_time_source, "ANDROID TIME"), panel.sourceText.getText().toString());
            // After the slot's boundary (at most 13 s on) the staged fix has locked UTC, and the
            // grid follows it.
            assertTrue(app.runUntil(Duration.ofSeconds(15), () -> clock.clock.currentFix().authority == ClockSource.GNSS));
            assertEquals(System.currentTimeMillis() + 3_000L, clock.currentUtcMillis(), 2_000L);
            assertEquals("FN31", activity.preferences.getString("grid", ""));
            // The open clock section shows GPS time.
            assertEquals(activity.getString(R.string.active_time_source, "GNSS"), panel.sourceText.getText().toString());
            // So does the open page's Grid section, with the GPS grid.
            selectSection(app, R.string.grid_square_title);
            assertTrue(activity.views.gridEdit.isShown());
            assertEquals("FN31", activity.views.gridEdit.getText().toString());
        }
    }
}
