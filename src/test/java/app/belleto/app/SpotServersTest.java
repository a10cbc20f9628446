package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import localservers.LocalServers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SpotClient;
import unnamed.SpotInfo;
import unnamed.SpotInfo2;
import unnamed.SpotRecord2;

/** The activation programs' spots: a POTA spot posted, and the POTA, SOTA and WWFF spot polls. */
@RunWith(RobolectricTestRunner.class)
public class SpotServersTest {
    @Rule
    public final StandInServers standIns = new StandInServers();
    private LocalServers servers;

    @Before
    public void servers() {
        servers = standIns.servers;
    }

    @Test
    public void aPostedPotaSpotIsWhatThePotaPollLists() throws Exception {
        // Both spots come from the same activator at the same park, first at 14.074 MHz and then
        // at 7.0745 MHz.
        new PotaSpotPoster().post(new PotaSpotPoster.Request("k1abc", 14_074_000L, "us-0001", "ft8", "QRV FT8"));
        new PotaSpotPoster().post(new PotaSpotPoster.Request("k1abc", 7_074_500L, "us-0001", "ft8", ""));

        List<?> spots = new SpotClient(17).d();
        // The activator's newer spot replaces the first one.
        assertEquals(1, spots.size());
        SpotInfo2 spot = (SpotInfo2) spots.get(0);
        assertEquals("K1ABC", spot.activator);
        assertEquals("US-0001", spot.reference);
        assertEquals(7_074_500L, spot.getFrequencyHz());
        assertEquals("FT8", spot.mode);
        // The spot's last-seen time must fall within a minute of now, so it is stamped when posted
        // rather than taken from a fixed value.
        assertTrue(Math.abs(System.currentTimeMillis() - spot.lastSeenMillis) < 60_000L);
        assertEquals("7074.5", servers.pota.postedSpots().get(1).getString("frequency"));
    }

    @Test
    public void aSpotForAnUnknownParkIsRefusedWithTheServersReason() throws Exception {
        servers.pota.addPark("US-0001");
        try {
            new PotaSpotPoster().post(new PotaSpotPoster.Request("k1abc", 14_074_000L, "us-9999", "ft8", ""));
            fail("a spot for an unknown park was taken");
        } catch (IOException expected) {
            assertEquals("POTA spot HTTP 400: {\"message\":\"Unknown park reference US-9999\"}", expected.getMessage());
        }
        // The refused spot must not appear in the list the client yields afterwards.
        assertTrue(new SpotClient(17).d().isEmpty());
    }

    @Test
    public void theSotaPollKeepsLiveSpotsAndQrt() throws Exception {
        long now = System.currentTimeMillis();
        // The three spots are 5 minutes, 10 minutes and 3 hours old. Only two are expected, so the
        // 3-hour-old spot is dropped, while the QRT spot is kept as the second entry.
        servers.documents.put("https://api-db2.sota.org.uk/api/spots/100/all%7Call?client=BelleTo&user=anon",
                "application/json", "["
                        + sota("G4ABC/P", "G/LD-001", "14.0745", "FT8", "", now - 5 * 60_000L) + ","
                        + sota("W7XYZ", "W7A/CN-001", "7.074", "FT8", "QRT thanks", now - 10 * 60_000L) + ","
                        + sota("VK2OLD", "VK2/HU-001", "14.074", "FT8", "", now - 3 * 3_600_000L) + "]");
        List<?> spots = new SpotClient(18).d();
        assertEquals(2, spots.size());
        SpotRecord2 live = (SpotRecord2) spots.get(0);
        assertEquals("G/LD-001", live.fullGrid());
        // "14.0745" MHz becomes 14_074_500 Hz.
        assertEquals(14_074_500L, live.frequencyHz());
        assertTrue(SpotRecord2.containsToken(((SpotRecord2) spots.get(1)).mode, "QRT"));
    }

    @Test
    public void theWwffPollKeepsFreshSpotsAndFailsOnAnHttpError() throws Exception {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // The two spots are 120 s and 7200 s old, and only the first is expected to remain. Its
        // lower-case activator is read back in upper case, and 14074.0 kHz becomes 14_074_000 Hz.
        servers.documents.put("https://spots.wwff.co/static/spots.json", "application/json", "["
                + "{\"id\":1,\"activator\":\"on4abc\",\"spotter\":\"on4abc\",\"frequency_khz\":14074.0,\"mode\":\"FT8\","
                + "\"reference\":\"ONFF-0001\",\"reference_name\":\"Park\",\"remarks\":\"\",\"spot_time\":" + (nowSeconds - 120) + "},"
                + "{\"id\":2,\"activator\":\"dl1old\",\"spotter\":\"dl2x\",\"frequency_khz\":7074.0,\"mode\":\"FT8\","
                + "\"reference\":\"DLFF-0002\",\"remarks\":\"\",\"spot_time\":" + (nowSeconds - 7_200) + "}]");
        List<?> spots = new SpotClient(19).d();
        assertEquals(1, spots.size());
        assertEquals("ON4ABC", ((SpotInfo) spots.get(0)).callsign);
        assertEquals(14_074_000L, ((SpotInfo) spots.get(0)).frequencyHz);

        servers.documents.remove("https://spots.wwff.co/static/spots.json");
        try {
            new SpotClient(19).d();
            fail("a missing feed was read");
        } catch (IOException expected) {
            assertEquals("WWFF spots HTTP 404", expected.getMessage());
        }
    }

    /**
     * Builds one SOTA feed entry. The summit "G/LD-001" splits into association "G" and summit
     * code "LD-001", and the timestamp is the ISO instant with its trailing Z removed.
     */
    private static String sota(String activator, String summit, String mhz, String mode, String comments, long at) {
        String[] codes = summit.split("/");
        return "{\"activatorCallsign\":\"" + activator + "\",\"callsign\":\"M0SPT\",\"frequency\":\"" + mhz
                + "\",\"mode\":\"" + mode + "\",\"associationCode\":\"" + codes[0] + "\",\"summitCode\":\"" + codes[1]
                + "\",\"comments\":\"" + comments + "\",\"timeStamp\":\""
                + java.time.Instant.ofEpochMilli(at).toString().replace("Z", "") + "\"}";
    }
}
