package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standins.StartedApp;
import unnamed.MapView;
import unnamed.PageType;

/**
 * The NWS weather overlays of the spots map, from its options menu: the alerts fetched from the
 * stand-in are drawn over the station's area, counted in the status and shown when tapped; the
 * radar layer is switched on, kept when the page is built again, and switched off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp")
public class NwsAlertsAndRadarTest {
    @Test
    public void alertsAreDrawnAndTheRadarSwitchesFromTheMenu() throws Exception {
        StartedApp.online();
        RuntimeEnvironment.getApplication().getSharedPreferences("radio_io_harness", 0).edit()
                .putString("grid", "EM79").commit();
        try (StartedApp app = StartedApp.start(null)) {
            // A warning over the station's square (EM79: 39-40 N, 84-82 W).
            app.servers.documents.put("https://api.weather.gov/alerts/active?status=actual", "application/geo+json",
                    "{\"features\":[{\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[-86,37],[-78,37],[-78,42],"
                            + "[-86,42],[-86,37]]]},\"properties\":{\"headline\":\"Severe Thunderstorm Warning\","
                            + "\"areaDesc\":\"Montgomery, OH\",\"severity\":\"Severe\"}},"
                            + "{\"geometry\":null,\"properties\":{\"headline\":\"Marine\"}}]}");
            ByteArrayOutputStream tile = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png", tile);
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    app.servers.documents.put("https://mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913/2/"
                            + x + "/" + y + ".png", "image/png", tile.toByteArray());
                }
            }
            // The callsign prompt answered Later: the startup pass starts the internet monitor.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> app.activity.internetMonitor.isOnline()));
            ((TextView) app.activity.views.timeAuthorityView.collaborator).performClick();
            app.idle();
            MapView map = app.activity.views.meterModel.map;
            map.layout(0, 0, 512, 512);

            // Alerts on: the presenter fetches them and the map draws their area.
            menuItem(app, 103);
            assertTrue(app.servers.documents.served.toString(), app.runUntil(Duration.ofSeconds(10),
                    () -> !map.overlayLayer.items.isEmpty()));
            assertTrue(app.servers.documents.served.contains("200 api.weather.gov/alerts/active?status=actual"));
            menuItem(app, 106);
            String status = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(status, status.startsWith("1 alert area, ") && status.contains(": off"));
            // A tap inside the area shows its alert.
            float[] at = map.projectToScreen(39.5, -83.0);
            long now = SystemClock.uptimeMillis();
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
            app.idle();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(shown).getMessage().toString(),
                    shadowOf(shown).getMessage().toString().startsWith("Severe Thunderstorm Warning"));

            // Radar on: its layer is drawn from the stand-in's tiles once the setting is saved.
            menuItem(app, 104);
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> map.radarLayer != null
                    && app.activity.views.meterModel.spotsPanel.radarCheck.isEnabled()));
            assertTrue(app.servers.documents.served.toString(), app.runUntil(Duration.ofSeconds(10), () -> !map.retainedTiles.isEmpty()));
            assertTrue(app.activity.preferences.getBoolean("spots_nws_radar_enabled_v1", false));

            // The page built again (another tab, then back) keeps both overlays on.
            app.activity.workspace.tabButtons.get(PageType.HF_CONDITIONS).performClick();
            app.idle();
            app.activity.workspace.tabButtons.get(PageType.SPOTS).performClick();
            app.idle();
            MapView rebuilt = app.activity.views.meterModel.map;
            assertTrue(rebuilt != map && rebuilt.radarLayer != null);
            rebuilt.layout(0, 0, 512, 512);
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> !rebuilt.overlayLayer.items.isEmpty()));

            // Radar and alerts off.
            menuItem(app, 104);
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> rebuilt.radarLayer == null
                    && app.activity.views.meterModel.spotsPanel.radarCheck.isEnabled()));
            menuItem(app, 103);
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> rebuilt.overlayLayer.items.isEmpty()));
            assertFalse(app.activity.preferences.getBoolean("spots_nws_radar_enabled_v1", true));
            assertFalse(app.activity.preferences.getBoolean("spots_nws_alerts_enabled_v1", true));
            assertNull(app.activity.locationCache.listener);
        }
    }

    /** Opens the spots map's options menu and picks the item. */
    private static void menuItem(StartedApp app, int id) {
        app.activity.findViewById(R.id.spots_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        app.idle();
    }
}
