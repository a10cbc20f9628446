package app.belleto.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.GnssMonitor;

/**
 * Coming back to the foreground once the startup work is done refreshes the radio and runs the
 * GNSS check: the location engine's GPS monitor asks for GPS updates.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundCheckTest {
    @Test
    public void aResumeAfterTheStartupRunsTheGnssCheck() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION");
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = started.get();
        GnssMonitor gps = activity.locationServices.engine.gnss;
        // While the startup work waits (here on the callsign question), a resume leaves GPS alone.
        started.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(gps));

        // The startup's audio step, with the record permission held, starts the radio services.
        activity.permissionSequence.startAudio();
        assertFalse("the startup work has opened the gate", activity.startupGate.pending);
        started.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the foreground check started GPS",
                shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(gps));
    }
}
