package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.StartedApp;
import unnamed.MapView;
import unnamed.MessageLog;
import unnamed.Spot2;
import unnamed.SpotMessage;

/**
 * PSK Reporter's live monitor in the started app: it runs while the Internet is reached, subscribes
 * to the stand-in broker over TLS for the station's call and mode, and stores the reports of the
 * station's signal that the broker hands on: the spots badge counts them, and the spots page it
 * opens marks their receivers on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class PskReporterLiveMonitorTest {
    @Test
    public void goingOnlineStartsTheMonitorAndAPublishedReportReachesTheSpots() throws Exception {
        try (StartedApp app = StartedApp.start("K1ABC")) {
            // Started without a validated network: the monitor waits.
            assertEquals("stopped", app.activity.radioLogger.status);
            StartedApp.online();
            ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            // The network comes up, as the internet monitor's callback hears it.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
            assertTrue(app.runUntil(Duration.ofSeconds(20), () -> "MQTT live".equals(app.activity.radioLogger.statusText)));
            assertEquals("subscribed K1ABC|FT8", app.activity.radioLogger.status);

            app.broker.publish("K1ABC", "FN42", "G4XYZ", "IO91WM", 14_075_000L, "FT8", -12,
                    System.currentTimeMillis() / 1000L, "20m");
            MessageLog spots = (MessageLog) app.activity.logbook.settings;
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> !spots.items.isEmpty()));
            SpotMessage spot = (SpotMessage) spots.items.get(0);
            assertEquals("G4XYZ IO91WM K1ABC -12", spot.callSign + " " + spot.grid + " " + spot.sender + " " + spot.snr);

            // The spots badge counts the reports at its next refresh, three minutes on.
            TextView badge = (TextView) app.activity.views.timeAuthorityView.collaborator;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            assertEquals("1", badge.getText().toString());
            // It opens the spots page, whose map marks the receiver; a tap on it shows the report.
            badge.performClick();
            app.idle();
            MapView map = app.activity.views.meterModel.map;
            map.layout(0, 0, 512, 512);
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> !map.spots.isEmpty()));
            Spot2 marker = map.spots.get(0);
            assertEquals("psk:G4XYZ", marker.id);
            float[] at = map.projectToScreen(marker.latitude, marker.longitude);
            long now = SystemClock.uptimeMillis();
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("G4XYZ", shadowOf(shown).getTitle().toString());
            assertTrue(shadowOf(shown).getMessage().toString(), shadowOf(shown).getMessage().toString()
                    .startsWith("PSK Reporter"));
        }
    }
}
