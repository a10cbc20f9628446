/*
 * Checks that a space-weather snapshot saved through SettingsStore is shown by a
 * SpaceWeatherMonitor whose host reports no connection, and that unusable snapshots are neither
 * saved nor shown. attachOffline wires the monitor to a Platform that logs into the test's list
 * and always reports offline, plus a UiPoster on the main looper. It then pumps that looper until
 * the monitor's cache read is no longer in flight, closes the monitor and returns the last state
 * delivered to onResult. The first test also renders that state in a SpaceWeatherPanel and checks
 * its connection, interpretation and guidance texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Space weather shown from the stored NOAA snapshot while the internet is down. */
@RunWith(RobolectricTestRunner.class)
public class SpaceWeatherCacheTest {
    /**
     * Fixed fetch time in epoch milliseconds; the panel is rendered 90 minutes after it, which is
     * where the "1h ago" age comes from.
     */
    private static final long FETCHED = 1_700_000_000_000L;

    /**
     * The test and the store share this preferences file, so the second test can write a corrupt
     * payload under the key the store reads.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("space_weather", Context.MODE_PRIVATE);
    private final SettingsStore settings = new SettingsStore(preferences, 8);
    private final List<String> log = new ArrayList<>();

    /**
     * The data times sit 1 minute, 1 hour and 2 minutes before fetchedAt, and the forecast is
     * given newest first, so the date-order check on read-back sees a real reordering.
     */
    private static SpaceWeather snapshot(int r, int g, int s, double kp, double flux, long fetchedAt) {
        return new SpaceWeather(r, g, s, kp, flux, fetchedAt, fetchedAt - 60_000L, fetchedAt - 3_600_000L,
                fetchedAt - 120_000L, new DateWindowList(Arrays.asList(
                        new ForecastEntry("2023-11-15", 1, 35, 5, 0),
                        new ForecastEntry("2023-11-14", 0, 30, 5, 0))));
    }

    /** Attaches a monitor offline and returns the last state it showed once the cache read is in. */
    private SpaceWeatherState attachOffline() throws InterruptedException {
        // The activity is only built, not created; it serves as the UiPoster's context.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        UiPoster poster = new UiPoster(activity, new Handler(Looper.getMainLooper()));
        // The host never reports a connection, so the monitor can only show what it reads from the
        // cache; anything it logs lands in the log list that the first test expects to stay empty.
        SpaceWeatherMonitor monitor = new SpaceWeatherMonitor(settings, new Platform(new Platform.Host() {
            @Override public void logMessage(String message) { log.add(message); }
            @Override public boolean isConnected() { return false; }
        }), poster);
        List<SpaceWeatherState> shown = new ArrayList<>();
        monitor.attach(new ResultCallback4() {
            @Override public void onResult(SpaceWeatherState state) { shown.add(state); }
            @Override public void accept(CacheLookupResult result) { }
        });
        // The cache is read on the monitor's executor and applied on the main thread.
        for (int i = 0; i < 200 && monitor.inFlight != null; i++) {
            Thread.sleep(10);
            // Runs the work posted to the main looper, which is where the state reaches onResult.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Closing before the assertions stops the monitor for the rest of the test.
        monitor.close();
        assertNull(monitor.inFlight);
        // If no state was delivered, the list is empty and get(-1) throws
        // IndexOutOfBoundsException.
        return shown.get(shown.size() - 1);
    }

    @Test
    public void storedSnapshotIsShownAsRetainedDataWhileOffline() throws InterruptedException {
        // saveSpaceWeather returns whether the snapshot was accepted and written.
        assertTrue(settings.saveSpaceWeather(snapshot(1, 2, 0, 4.33, 152.0, FETCHED)));

        SpaceWeatherState state = attachOffline();
        // Offline, with no refresh running and data that is not fresh, yet with no error text.
        assertFalse(state.online);
        assertFalse(state.updating);
        assertFalse(state.fresh);
        assertEquals("", state.errors);
        SpaceWeather shown = state.snapshot;
        assertNotNull(shown);
        assertEquals(1, shown.rScale);
        assertEquals(2, shown.gScale);
        assertEquals(4.33, shown.kpIndex, 0.0);
        assertEquals(152.0, shown.f107Flux, 0.0);
        assertEquals(FETCHED, shown.fetchedAt);
        // The forecast comes back in date order.
        assertEquals("2023-11-14", ((ForecastEntry) shown.forecast.entries.get(0)).date);
        assertEquals(2, shown.forecast.entries.size());
        assertTrue(log.isEmpty());

        // The spots page's panel shows it as the last known state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        SpotsController page = new SpotsController(activity, (ActivityBinding) activity.controllers.ui,
                ThemeColors.from(activity), null, settings, null, null, null, null);
        GeoPoint station = new GeoPoint(41.7, -72.7);
        SpaceWeatherPanel panel = new SpaceWeatherPanel(page, Band.B20, FtMode.FT8, station);
        // The render time is FETCHED plus 90 minutes; the test expects that age to read as " 1h
        // ago".
        panel.render(state, null, new BandEvidence("", 0, null, null, null, null, null), station, Band.B20,
                FtMode.FT8, FETCHED + 90 * 60_000L);
        assertEquals("\u2601  Internet unavailable\nShowing retained data", panel.connectionView.getText().toString());
        String interpretation = panel.interpretationView.getText().toString();
        assertTrue(interpretation, interpretation.startsWith("Last known: Sunlit-path absorption possible\nUpdated "));
        assertTrue(interpretation, interpretation.endsWith(" 1h ago"));
        assertEquals("R1 can absorb sunlit HF paths; compare the shaded map with live receivers.",
                panel.guidanceView.getText().toString());
    }

    @Test
    public void unusableSnapshotsAreNeitherStoredNorShown() throws InterruptedException {
        // NOAA scales are clamped to 0..5; a Kp outside 0..9, no F10.7 or no fetch time is not data.
        SpaceWeather clamped = snapshot(7, -2, 3, 9.0, 70.0, FETCHED);
        // An R of 7 is clamped down to 5 and a G of -2 up to 0, while a Kp of 9.0 at the top of
        // its range is still valid.
        assertEquals(5, clamped.rScale);
        assertEquals(0, clamped.gScale);
        assertTrue(clamped.isValid());
        // A Kp of 9.5 lies outside 0..9, so isValid is false.
        assertFalse(snapshot(0, 0, 0, 9.5, 150.0, FETCHED).isValid());
        // A NaN flux or a zero fetch time makes the save return false, and the key is still absent
        // afterwards.
        assertFalse(settings.saveSpaceWeather(snapshot(0, 0, 0, 3.0, Double.NaN, FETCHED)));
        assertFalse(settings.saveSpaceWeather(snapshot(0, 0, 0, 3.0, 150.0, 0L)));
        assertFalse(preferences.contains("space_weather_snapshot_v1"));

        // A truncated payload reads as absent rather than as a quiet R0/G0/S0 snapshot.
        assertNull(SpaceWeather.fromJson("{\"kp\":3.0,\"f107\":150.0,\"fetchedAt\":" + FETCHED + "}"));
        // commit writes synchronously, so the monitor's cache read finds the truncated payload.
        preferences.edit().putString("space_weather_snapshot_v1", "{\"r\":0,\"g\":0,").commit();
        SpaceWeatherState state = attachOffline();
        // A corrupt payload leaves the snapshot null and adds no error text.
        assertNull(state.snapshot);
        assertEquals("", state.errors);
    }
}
