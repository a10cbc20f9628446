package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standins.StartedApp;
import unnamed.MessageLog;
import unnamed.SpotMessage;

/**
 * PSK Reporter's live monitor in the started app: it runs while the Internet is reached, subscribes
 * to the stand-in broker over TLS for the station's call and mode, and stores the reports of the
 * station's signal that the broker hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class PskReporterLiveMonitorTest {
    @Test
    public void goingOnlineStartsTheMonitorAndAPublishedReportReachesTheSpots() throws Exception {
        try (StartedApp app = StartedApp.start("K1ABC")) {
            // Started without a validated network: the monitor waits.
            assertEquals("stopped", app.activity.radioLogger.status);
            ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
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
        }
    }
}
