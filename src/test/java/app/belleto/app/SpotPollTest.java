package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standins.StartedApp;
import unnamed.ProgramId;
import unnamed.QsoSyncManager;
import unnamed.Spot;

/**
 * The started app's spot polls: the poller's first polls fill the POTA, SOTA and WWFF spot lists
 * from their feeds (each poll reads its own program's client, and the store reads each feed's
 * spots as the class the feed's parser builds).
 */
@RunWith(RobolectricTestRunner.class)
public class SpotPollTest {
    @Rule
    public final StandInServers standIns = new StandInServers();

    @Test
    public void theFirstPollsFillThePotaSotaAndWwffSpotLists() throws Exception {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        new PotaSpotPoster().post(new PotaSpotPoster.Request("k1abc", 14_074_000L, "us-0001", "ft8", ""));
        standIns.servers.documents.put("https://api-db2.sota.org.uk/api/spots/100/all%7Call?client=BelleTo&user=anon",
                "application/json", "[{\"id\":7,\"activatorCallsign\":\"G4ABC/P\",\"callsign\":\"M0SPT\","
                        + "\"frequency\":\"14.0745\",\"mode\":\"FT8\",\"associationCode\":\"G\",\"summitCode\":\"LD-001\","
                        + "\"comments\":\"\",\"timeStamp\":\"" + java.time.Instant.ofEpochSecond(nowSeconds - 300)
                        .toString().replace("Z", "") + "\"}]");
        standIns.servers.documents.put("https://spots.wwff.co/static/spots.json", "application/json", "["
                + "{\"id\":1,\"activator\":\"on4abc\",\"spotter\":\"on4abc\",\"frequency_khz\":14074.0,\"mode\":\"FT8\","
                + "\"reference\":\"ONFF-0001\",\"reference_name\":\"Park\",\"remarks\":\"\",\"spot_time\":"
                + (nowSeconds - 120) + "}]");
        MainActivity activity = startPolling();
        QsoSyncManager spots = activity.spotPoller.spotStore;
        waitFor(() -> !listed(spots, ProgramId.POTA).isEmpty() && !listed(spots, ProgramId.SOTA).isEmpty()
                && !listed(spots, ProgramId.of("WWFF")).isEmpty());

        assertTrue(activity.spotPoller.polling);
        // The station menu and the spots page read these lists as the activation source.
        assertSame(spots, activity.activations.source);
        assertEquals(List.of("K1ABC US-0001 14074000"), listed(spots, ProgramId.POTA));
        assertEquals(List.of("G4ABC/P G/LD-001 14074500"), listed(spots, ProgramId.SOTA));
        assertEquals(List.of("ON4ABC ONFF-0001 14074000"), listed(spots, ProgramId.of("WWFF")));
    }

    @Test
    public void aFailedPollKeepsItsReasonAndIsLogged() throws Exception {
        // No SOTA feed: the stand-in answers 404.
        MainActivity activity = startPolling();
        BooleanSupplier logged = () -> ShadowLog.getLogsForTag("BelleTo").stream()
                .anyMatch(line -> "SOTA spot poll failed: SOTA spots HTTP 404".equals(line.msg));
        waitFor(logged);

        assertTrue(logged.getAsBoolean());
        assertEquals("SOTA spots HTTP 404", activity.spotPoller.spotStore.getProgramState(ProgramId.SOTA).message);
    }

    /** Starts the app on a validated Internet connection, as the polls require, then the poller. */
    private static MainActivity startPolling() {
        StartedApp.online();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.spotPoller.start();
        return activity;
    }

    /** The fetches run in the network task scope and report back to the main thread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The program's spot list as "station reference frequency" lines. */
    private static List<String> listed(QsoSyncManager spots, ProgramId program) {
        return ((List<?>) spots.getProgramState(program).entries).stream()
                .map(entry -> (Spot) entry)
                .map(spot -> spot.callsign + " " + String.join(",", spot.tags) + " " + spot.frequencyHz)
                .collect(Collectors.toList());
    }
}
