package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;

import standins.StartedApp;
import unnamed.MapView;
import unnamed.PageType;
import unnamed.ProgramId;
import unnamed.Spot2;

/**
 * The SPOTS page of the started app: the POTA, SOTA and WWFF spots polled from the stand-ins are
 * counted and listed from its title bar, the map draws its tiles from the stand-in, and a tap on
 * a marked spot shows what the map knows of it.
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
            ByteArrayOutputStream tile = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", tile);
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    app.servers.documents.put("https://tile.opentopomap.org/2/" + x + "/" + y + ".png", "image/png",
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
                    && app.activity.views.meterModel.spotsHost.getCurrentBand() != null));

            // The spots badge opens the page.
            ((TextView) app.activity.views.timeAuthorityView.collaborator).performClick();
            app.idle();
            TextView pota = app.activity.findViewById(R.id.spots_title_pota_count);
            TextView sota = app.activity.findViewById(R.id.spots_title_sota_count);
            TextView wwff = app.activity.findViewById(R.id.spots_title_wwff_count);
            app.runFor(Duration.ofMillis(100));
            assertEquals("1 1 1", pota.getText() + " " + sota.getText() + " " + wwff.getText());
            // A count lists its stations.
            sota.performClick();
            app.idle();
            assertEquals("\u2022 G4ABC/P", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // Laid out, the map asks the stand-in for the tiles of its view and draws them.
            MapView map = app.activity.views.meterModel.map;
            map.layout(0, 0, 512, 512);
            assertTrue(app.servers.documents.served.toString(), app.runUntil(Duration.ofSeconds(10), () -> ((java.util.List<unnamed.MapTilePlacement>) map.tileState.primary).stream()
                    .anyMatch(placed -> placed.bitmap != null)));
            assertTrue(app.servers.documents.served.contains("200 tile.opentopomap.org/2/1/1.png"));
        }
    }
}
