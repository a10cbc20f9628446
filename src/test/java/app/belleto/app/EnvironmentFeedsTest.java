package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.time.Instant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AlertDetails;
import unnamed.GeoPoint;
import unnamed.HorizonProfile;
import unnamed.NetworkGateway;
import unnamed.NwsAlertSet;
import unnamed.RemoteDataLoader;
import unnamed.SpaceWeather;

/** The operating conditions the app fetches: NOAA space weather, NWS alerts and the terrain horizon. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentFeedsTest {
    @Rule
    public final StandInServers standIns = new StandInServers();

    /**
     * The Kp readings are out of time order and the flux readings are newest first. So the
     * newest-reading assertions show that the fetcher picks by time_tag, not by position in the
     * array.
     */
    private void publishNoaa(String scales) {
        standIns.servers.documents.put("https://services.swpc.noaa.gov/products/noaa-scales.json", "application/json", scales);
        standIns.servers.documents.put("https://services.swpc.noaa.gov/json/planetary_k_index_1m.json", "application/json", "["
                + "{\"time_tag\":\"2026-12-17T09:58:00\",\"kp_index\":3,\"estimated_kp\":3.33},"
                + "{\"time_tag\":\"2026-12-17T10:00:00\",\"kp_index\":4,\"estimated_kp\":4.67},"
                + "{\"time_tag\":\"2026-12-17T09:59:00\",\"kp_index\":2}]");
        standIns.servers.documents.put("https://services.swpc.noaa.gov/products/10cm-flux-30-day.json", "application/json", "["
                + "{\"time_tag\":\"2026-12-16T20:00:00\",\"flux\":151.0},{\"time_tag\":\"2026-12-15T20:00:00\",\"flux\":148.0}]");
    }

    @Test
    public void spaceWeatherTakesTheCurrentScalesAndTheNewestReadings() throws Exception {
        // Key 0 holds the current scales with their issue date and time. Key 1 is a forecast day,
        // which becomes the single forecast entry.
        publishNoaa("{\"0\":{\"DateStamp\":\"2026-12-17\",\"TimeStamp\":\"10:00:00\",\"R\":{\"Scale\":\"1\"},"
                + "\"S\":{\"Scale\":\"0\"},\"G\":{\"Scale\":\"2\"}},"
                + "\"1\":{\"DateStamp\":\"2026-12-18\",\"R\":{\"MinorProb\":\"35\",\"MajorProb\":\"10\"},"
                + "\"S\":{\"Prob\":\"5\"},\"G\":{\"Scale\":\"1\"}}}");
        SpaceWeather weather = RemoteDataLoader.fetchSpaceWeather(Instant.parse("2026-12-17T10:05:00Z").toEpochMilli());
        assertEquals(1, weather.rScale);
        assertEquals(2, weather.gScale);
        assertEquals(0, weather.sScale);
        // 4.67 is the estimated_kp of the latest reading, taken rather than its whole-number
        // kp_index of 4.
        assertEquals(4.67, weather.kpIndex, 1e-9);
        assertEquals(Instant.parse("2026-12-17T10:00:00Z").toEpochMilli(), weather.kpObservedAt);
        // 151.0 comes from the newer of the two daily flux readings.
        assertEquals(151.0, weather.f107Flux, 1e-9);
        // The issue time is the current entry's DateStamp and TimeStamp, read as UTC.
        assertEquals(Instant.parse("2026-12-17T10:00:00Z").toEpochMilli(), weather.scalesIssuedAt);
        assertEquals(1, weather.forecast.entries.size());
    }

    @Test
    public void spaceWeatherFailsWithoutCurrentScalesOrAFeed() throws Exception {
        // The document has only a forecast day and no key 0, so the fetch fails instead of
        // reporting empty scales.
        publishNoaa("{\"1\":{\"DateStamp\":\"2026-12-18\"}}");
        try {
            RemoteDataLoader.fetchSpaceWeather(1L);
            fail("a snapshot without current scales was made");
        } catch (IOException expected) {
            assertEquals("NOAA current scales were missing.", expected.getMessage());
        }
        standIns.servers.documents.remove("https://services.swpc.noaa.gov/products/noaa-scales.json");
        try {
            RemoteDataLoader.fetchSpaceWeather(1L);
            fail("a missing feed was read");
        } catch (IOException expected) {
            assertEquals("NOAA scales returned HTTP 404", expected.getMessage());
        }
    }

    @Test
    public void weatherAlertsKeepEachPolygonWithItsAlert() throws Exception {
        // Two features: a polygon alert, and a zone alert whose geometry is null.
        standIns.servers.documents.put("https://api.weather.gov/alerts/active?status=actual", "application/geo+json",
                "{\"type\":\"FeatureCollection\",\"features\":["
                        + "{\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[-71,42],[-70,42],[-70,43],[-71,42]]]},"
                        + "\"properties\":{\"headline\":\"Winter Storm Warning\",\"areaDesc\":\"Essex\",\"severity\":\"Severe\"}},"
                        + "{\"geometry\":null,\"properties\":{\"headline\":\"Zone alert\"}}]}");
        NwsAlertSet alerts = new NetworkGateway(0).fetchWeatherAlerts(5L);
        assertEquals(1, ((unnamed.ReadOnlyList) alerts.geometries).items.size());
        // The first feature's alert is stored under the generated id nws-0.
        AlertDetails storm = (AlertDetails) ((java.util.Map<?, ?>) alerts.alertsById).get("nws-0");
        assertEquals("Winter Storm Warning", storm.headline);
        assertEquals("Severe", storm.severity);
        assertEquals(1, alerts.featureCount);   // the feature without a geometry is skipped
    }

    @Test
    public void theHorizonProfileFollowsTheTerrainAroundTheStation() throws Exception {
        try {
            RemoteDataLoader.fetchTerrain(new GeoPoint(42.0, -71.0), 1L);
            fail("a horizon was made without terrain");
        } catch (IOException expected) {
            assertEquals("Elevation service returned HTTP 400", expected.getMessage());
        }
        standIns.servers.openMeteo.putElevation(42.0, -71.0, 50.0);
        // 0.036 degrees of latitude at about 111 km per degree is roughly 4 km.
        standIns.servers.openMeteo.putElevation(42.036, -71.0, 400.0);   // a ridge 4 km north
        HorizonProfile horizon = RemoteDataLoader.fetchTerrain(new GeoPoint(42.0, -71.0), 7L);
        assertEquals(50.0, horizon.stationElevationMeters, 1e-9);
        // Only the 4 km north sample sees the ridge. The 1 km north and 4 km south samples read
        // the station's own 50 m.
        assertEquals(400.0, horizon.sectors[0][3], 1e-9);   // bearing 0, 4 km
        assertEquals(50.0, horizon.sectors[0][1], 1e-9);    // bearing 0, 1 km
        assertEquals(50.0, horizon.sectors[12][3], 1e-9);   // bearing 180, 4 km
        // fetchedAtMillis is the time value passed in to the fetch.
        assertEquals(7L, horizon.fetchedAtMillis);
    }
}
