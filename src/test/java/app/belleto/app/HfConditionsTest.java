/*
 * Runs the started app through its HF conditions page. NOAA scale, Kp and flux documents stamped
 * with the current minute, and two elevation points near the FN42 grid, are registered as the
 * responses the app fetches. The callsign prompt is dismissed so the startup pass can start the
 * internet monitor. A 10 antenna height is then applied on the radio page, and the conditions page
 * is checked for its status line, its interpretation, ten band ratings and the take-off angle to
 * the north. The height has to be saved first, because the expected angle subtracts it.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.StartedApp;
import unnamed.ActivationUtils;
import unnamed.GeoPoint;
import unnamed.MeasurementSystem;
import unnamed.ObserverConditions;
import unnamed.PageType;
import unnamed.RadioOperatingController;
import unnamed.SpaceWeatherPanel;
import unnamed.SpotsController;
import unnamed.SpotsSource;
import unnamed.WorkspacePage;

/**
 * The HF conditions page of the started app: space weather from the NOAA stand-in with its age, the
 * band outlook for the station, and the terrain around the station's grid from the elevation
 * stand-in, whose take-off angle follows the antenna height saved on the radio page.
 */
@RunWith(RobolectricTestRunner.class)
public class HfConditionsTest {
    @Test
    public void theConditionsPageShowsSpaceWeatherOutlookAndTerrain() throws Exception {
        StartedApp.online();
        // The grid is written before the start, so the station sits in FN42, whose centre the
        // elevation points below are placed around.
        RuntimeEnvironment.getApplication().getSharedPreferences("radio_io_harness", 0).edit()
                .putString("grid", "FN42").commit();
        try (StartedApp app = StartedApp.start(null)) {
            // With the seconds truncated to zero, LocalDateTime.toString drops them, so appending
            // ":00" turns 14:30 into 14:30:00; it also keeps the age under a minute for the "less
            // than 1m ago" check.
            Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
            String minute = now.atOffset(ZoneOffset.UTC).toLocalDateTime().toString() + ":00";
            // substring(0, 10) is the date and substring(11) is the time. Entry 0 has R, S and G
            // all at 0, which the "no disruption" text later rests on; entry 1 is dated the next
            // day with G at 1.
            app.servers.documents.put("https://services.swpc.noaa.gov/products/noaa-scales.json", "application/json",
                    "{\"0\":{\"DateStamp\":\"" + minute.substring(0, 10) + "\",\"TimeStamp\":\"" + minute.substring(11)
                            + "\",\"R\":{\"Scale\":\"0\"},\"S\":{\"Scale\":\"0\"},\"G\":{\"Scale\":\"0\"}},\"1\":{\"DateStamp\":\""
                            + now.plus(1, ChronoUnit.DAYS).toString().substring(0, 10) + "\",\"G\":{\"Scale\":\"1\"}}}");
            app.servers.documents.put("https://services.swpc.noaa.gov/json/planetary_k_index_1m.json", "application/json",
                    "[{\"time_tag\":\"" + minute + "\",\"kp_index\":2,\"estimated_kp\":2.33}]");
            app.servers.documents.put("https://services.swpc.noaa.gov/products/10cm-flux-30-day.json", "application/json",
                    "[{\"time_tag\":\"" + minute + "\",\"flux\":160.0}]");
            // The grid's centre at 50 m, a 400 m ridge 4 km north.
            GeoPoint station = ActivationUtils.parseGridLocation("FN42");
            app.servers.openMeteo.putElevation(station.latitude, station.longitude, 50.0);
            // 0.036 degrees of latitude is about 4 km (0.036 × 111.2 km ≈ 4.0 km), the 4000 m
            // distance the expected angle uses.
            app.servers.openMeteo.putElevation(station.latitude + 0.036, station.longitude, 400.0);
            // The callsign prompt answered Later: the startup pass starts the internet monitor.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> app.activity.internetMonitor.isOnline()));

            // The antenna settings, saved from the radio page.
            app.activity.workspace.tabButtons.get(PageType.RADIO).performClick();
            app.idle();
            WorkspacePage.SectionBuilder radioPage = app.activity.getWindow().getDecorView().findViewWithTag("workspace-page");
            ((Button) radioPage.sections.get(2).button).performClick();
            app.idle();
            ((EditText) app.activity.findViewById(R.id.spots_antenna_height)).setText("10");
            ((Spinner) app.activity.findViewById(R.id.spots_antenna_configuration)).setSelection(1);
            app.activity.findViewById(R.id.spots_antenna_apply).performClick();
            SpotsController spots = app.activity.views.meterModel;
            // The 10 is read as metres in the metric system and as feet otherwise: 10 × 0.3048 =
            // 3.048 m.
            double height = spots.host.bridge.getCapabilities() == MeasurementSystem.METRIC ? 10.0 : 3.048;
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> app.activity.findViewById(R.id.spots_antenna_apply).isEnabled()));
            // Applied, and read back as the next start reads it.
            ObserverConditions saved = (ObserverConditions) spots.preferencesStore.fourth;
            assertEquals(height, saved.antennaHeightMeters, 1e-9);
            // A fresh controller built from the same preferences reads the height back.
            assertEquals(height, ((ObserverConditions) new RadioOperatingController(app.activity.preferences,
                    (SpotsSource) null).fourth).antennaHeightMeters, 1e-9);

            app.activity.workspace.tabButtons.get(PageType.HF_CONDITIONS).performClick();
            app.idle();
            SpaceWeatherPanel panel = app.activity.findViewById(R.id.spots_space_weather_panel);
            // The failure message lists the documents served; the wait needs both the NOAA status
            // line and the terrain button to be hidden.
            assertTrue(app.servers.documents.served.toString(), app.runUntil(Duration.ofSeconds(10),
                    () -> panel.connectionView.getText().toString().startsWith("\u25cf  NOAA SWPC updated")
                            && panel.terrainButton.getVisibility() == View.GONE));
            assertEquals("\u25cf  NOAA SWPC updated \u00b7 Updated less than 1m ago", panel.connectionView.getText().toString());
            assertEquals("No NOAA-scale HF disruption reported", panel.interpretationView.getText().toString());
            // The band outlook for the station's square, all ten HF bands rated.
            assertTrue(panel.bandSummary.outlook.band.active);
            assertEquals(10, panel.bandSummary.outlook.band.items.size());
            // The take-off angle north clears the ridge above the antenna.
            double expected = Math.toDegrees(Math.atan2(400.0 - 50.0 - height - 4000.0 * 4000.0 / (2 * 6_371_000.0), 4000.0));
            // The expected angle is atan2 of the ridge's rise over 4000 m, where the rise is
            // reduced by the antenna height and by the curvature drop d²/2R. That drop is 4000²/(2
            // × 6 371 000) ≈ 1.26 m, so with 10 m the rise is 400 − 50 − 10 − 1.26 ≈ 338.7 m and
            // the angle is about 4.84°. Bearing 0.0 is north.
            assertEquals(expected, spots.terrainCache.state().reference.sectorAt(0.0, saved, false).elevation, 1e-6);
        }
    }
}
