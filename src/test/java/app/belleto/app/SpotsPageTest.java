package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.Instant;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.StartedApp;
import unnamed.GridPosition;
import unnamed.MapLayerInfo;
import unnamed.MapView;
import unnamed.PageType;
import unnamed.ProgramId;
import unnamed.Spot2;

/**
 * The SPOTS page of the started app: the POTA, SOTA and WWFF spots polled from the stand-ins are
 * counted and listed from its title bar and marked on the map at their park or summit, the map
 * draws its tiles from the stand-in, and the offline tile cache downloads the tiles around the GPS
 * fix over Wi-Fi, which the map then draws from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotsPageTest {
    @Test
    public void polledSpotsAreListedAndTheMapShowsATappedSpot() throws Exception {
        StartedApp.online();
        try (StartedApp app = StartedApp.start(null)) {
            long now = System.currentTimeMillis() / 1000L;
            new PotaSpotPoster().post(new PotaSpotPoster.Request("k1abc", 14_074_000L, "us-0001", "ft8", ""));
            app.servers.documents.put("https://api-db2.sota.org.uk/api/spots/100/all%7Call?client=BelleTo&user=anon",
                    "application/json", "[{\"id\":7,\"activatorCallsign\":\"G4ABC/P\",\"callsign\":\"M0SPT\","
                            + "\"frequency\":\"14.0745\",\"mode\":\"FT8\",\"associationCode\":\"G\",\"summitCode\":\"LD-001\","
                            + "\"comments\":\"\",\"timeStamp\":\"" + Instant.ofEpochSecond(now - 300).toString().replace("Z", "")
                            + "\"}]");
            app.servers.documents.put("https://spots.wwff.co/static/spots.json", "application/json", "["
                    + "{\"id\":1,\"activator\":\"on4abc\",\"spotter\":\"on4abc\",\"frequency_khz\":14074.0,\"mode\":\"FT8\","
                    + "\"reference\":\"ONFF-0001\",\"reference_name\":\"Park\",\"remarks\":\"\",\"spot_time\":"
                    + (now - 120) + "}]");
            // The park, the summit and the WWFF reference in the catalogues that the start downloads.
            app.servers.documents.put("https://pota.app/all_parks_ext.csv", "text/csv",
                    "\"reference\",\"name\",\"active\",\"entityId\",\"locationDesc\",\"latitude\",\"longitude\",\"grid\"\n"
                    + "\"US-0001\",\"Acadia National Park\",\"1\",\"291\",\"US-ME\",\"44.31\",\"-68.2034\",\"FN54vh\"\n");
            app.servers.documents.put("https://storage.sota.org.uk/summitslist.csv", "text/csv",
                    "SOTA Summits List (Date=01/01/2026)\nSummitCode,AssociationName,RegionName,SummitName,AltM,AltFt,GridRef1,"
                    + "GridRef2,Longitude,Latitude,Points,BonusPoints,ValidFrom,ValidTo,ActivationCount,ActivationDate,"
                    + "ActivationCall\nG/LD-001,England,Lake District,Scafell Pike,978,3209,-3.2,54.4,-3.2117,54.4542,"
                    + "10,0,01/01/2010,31/12/2099,10,01/01/2024,G4ABC\n");
            app.servers.documents.put("https://wwff.co/wwff-data/wwff_directory.csv", "text/csv",
                    "reference,status,name,continent,program,dxcc,state,county,iota,dateApproved,latitude,longitude,"
                    + "c12,c13,c14,c15,c16,c17,c18,c19,c20,iaruLocator,region\n"
                    + "ONFF-0001,active,Park One,EU,ONFF,ON,,,,2012-01-01,50.5,4.5,,,,,,,,,,JO20,Brussels\n");
            ByteArrayOutputStream tile = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", tile);
            for (int x = 0; x < 2; x++) {
                for (int y = 0; y < 2; y++) {
                    app.servers.documents.put(MapLayerInfo.of(1, x, y).urlsFor(1, x, y).get(0), "image/png",
                            tile.toByteArray());
                }
            }
            // The callsign prompt answered Later: the startup pass starts the spot polls.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(20), () -> !app.activity.spotPoller.spotStore
                    .getProgramState(ProgramId.of("WWFF")).entries.isEmpty()
                    && !app.activity.spotPoller.spotStore.getProgramState(ProgramId.SOTA).entries.isEmpty()
                    && !app.activity.spotPoller.spotStore.getProgramState(ProgramId.POTA).entries.isEmpty()
                    // The radio's dial (20 m) is the band the counts are for.
                    && app.activity.views.meterModel.spotsHost.getCurrentBand() != null
                    && app.servers.documents.served.contains("200 storage.sota.org.uk/summitslist.csv")
                    && app.servers.documents.served.contains("200 pota.app/all_parks_ext.csv")));

            // The spots badge opens the page.
            ((TextView) app.activity.views.timeAuthorityView.collaborator).performClick();
            app.idle();
            TextView pota = app.activity.findViewById(R.id.spots_title_pota_count);
            TextView sota = app.activity.findViewById(R.id.spots_title_sota_count);
            TextView wwff = app.activity.findViewById(R.id.spots_title_wwff_count);
            app.runFor(Duration.ofMillis(100));
            assertEquals("1 1 1", pota.getText() + " " + sota.getText() + " " + wwff.getText());
            // On the narrow screen the counts have a row of their own: the WWFF count is as wide as the others.
            assertTrue(wwff.isShown() && wwff.getWidth() > 0 && wwff.getWidth() == pota.getWidth());
            // A count lists its stations.
            sota.performClick();
            app.idle();
            assertEquals("\u2022 G4ABC/P", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // The POTA, SOTA and WWFF spots are marked at their park, summit and reference.
            MapView map = app.activity.views.meterModel.map;
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> map.spots.size() == 3));
            assertEquals("[2 K1ABC 44.31 -68.2034, 3 G4ABC/P 54.4542 -3.2117, 4 ON4ABC 50.5 4.5]",
                    map.spots.stream().map(SpotsPageTest::marker).sorted().toList().toString());

            // Laid out, the map frames the spots and asks the stand-in for the tiles of its view
            // and draws them.
            map.layout(0, 0, 512, 512);
            assertTrue(app.servers.documents.served.toString(), app.runUntil(Duration.ofSeconds(10), () -> ((java.util.List<unnamed.MapTilePlacement>) map.tileState.primary).stream()
                    .anyMatch(placed -> placed.bitmap != null)));
            assertTrue(app.servers.documents.served.contains("200 " + MapLayerInfo.of(1, 0, 0).urlsFor(1, 0, 0).get(0)
                    .substring("https://".length())));
        }
    }

    @Test
    public void theOfflineTileCacheDownloadsTheTilesAroundTheFixOverWifiAndTheMapDrawsThemFromIt() throws Exception {
        StartedApp.online();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (StartedApp app = StartedApp.start(null)) {
            // The stand-in holds the zoom-12 tiles around the fix (none of zoom 13, where the
            // walk then stops at its first missing tile).
            double latitude = 44.35;
            double longitude = -68.21;
            int column = (int) Math.floor((longitude + 180.0) / 360.0 * 4096);
            int row = GridPosition.tileRow(latitude, 4096);
            ByteArrayOutputStream tile = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", tile);
            for (int x = column - 10; x <= column + 10; x++) {
                for (int y = row - 10; y <= row + 10; y++) {
                    app.servers.documents.put(MapLayerInfo.of(12, x, y).urlsFor(12, x, y).get(0), "image/png",
                            tile.toByteArray());
                }
            }
            String centre = "200 " + MapLayerInfo.of(12, column, row).urlsFor(12, column, row).get(0)
                    .substring("https://".length());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ((TextView) app.activity.views.timeAuthorityView.collaborator).performClick();
            app.idle();

            // A GPS fix, then Wi-Fi up: the tiles around the fix are downloaded into the cache.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            shadowOf(app.activity.getSystemService(LocationManager.class)).simulateLocation(fix);
            ConnectivityManager connectivity = app.activity.getSystemService(ConnectivityManager.class);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
            assertTrue(app.servers.documents.served.toString(),
                    app.runUntil(Duration.ofSeconds(30), () -> app.servers.documents.served.contains(centre)));

            // Dragged to the fix and zoomed in to 12 with the map's + button, the map draws the
            // tiles there from the cache: the stand-in is not asked for them again.
            MapView map = app.activity.views.meterModel.map;
            map.layout(0, 0, 512, 512);
            float[] there = map.projectToScreen(latitude, longitude);
            touch(map, MotionEvent.ACTION_DOWN, there[0], there[1]);
            touch(map, MotionEvent.ACTION_MOVE, 256, 256);
            touch(map, MotionEvent.ACTION_UP, 256, 256);
            RectF plus = map.zoomInBounds();
            while (map.viewport.zoom < 12.0) {
                touch(map, MotionEvent.ACTION_DOWN, plus.centerX(), plus.centerY());
                touch(map, MotionEvent.ACTION_UP, plus.centerX(), plus.centerY());
            }
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> ((java.util.List<unnamed.MapTilePlacement>) map.tileState.primary)
                    .stream().anyMatch(placed -> placed.bitmap != null)));
            assertEquals(1, app.servers.documents.served.stream().filter(centre::equals).count());
        }
    }

    private static String marker(Spot2 spot) {
        return spot.kind + " " + spot.title + " " + spot.latitude + " " + spot.longitude;
    }

    private static void touch(MapView map, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
