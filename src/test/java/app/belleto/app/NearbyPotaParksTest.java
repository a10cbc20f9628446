package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The activation chooser's nearby parks, offline, from the park catalogue cached for the station's state. */
public class NearbyPotaParksTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static final NearbyPotaParkFinder.Position HARTFORD = new NearbyPotaParkFinder.Position(41.76, -72.68);

    private void cache(String header, String... rows) throws Exception {
        StringBuilder text = new StringBuilder(header).append('\n');
        for (String row : rows) text.append(row).append('\n');
        Files.write(new File(folder.getRoot(), "pota-parks-US-CT.tsv").toPath(),
                text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private NearbyPotaParkService.Result offline(String jurisdiction) throws Exception {
        return new NearbyPotaParkService(folder.getRoot()).find(HARTFORD, jurisdiction, false);
    }

    @Test
    public void listsTheNearestCachedParksFirstOncePerReference() throws Exception {
        String[] rows = new String[16];
        for (int i = 0; i < 12; i++) {
            rows[i] = String.format("US-%04d\tPark+%d\tUS-CT\t%s\t-72.68", 100 + i, i, 42.0 + i / 10.0);
        }
        rows[12] = "US-0001\tBushnell+Park\tUS-CT\t41.7637\t-72.6851";
        rows[13] = "us-0001\tBushnell+Park+again\tUS-CT\t41.9\t-72.68"; // listed twice: the nearer entry stays
        rows[14] = "US-0002\tHalf a row\tUS-CT\t41.7";                  // four columns: skipped
        rows[15] = "US-0003\tOff+the+globe\tUS-CT\t95.0\t-72.68";       // not on the globe: skipped
        cache("BELLETO-POTA-CATALOG\t1\tUS-CT", rows);

        NearbyPotaParkService.Result result = offline("us ct");
        assertTrue(result.cached);
        List<NearbyPotaParkFinder.Park> parks = result.parks;
        assertEquals(NearbyPotaParkFinder.MAX_RESULTS, parks.size());
        assertEquals("US-0001", parks.get(0).reference);
        assertEquals("Bushnell Park", parks.get(0).name);
        assertEquals(0.6, parks.get(0).distanceKm, 0.1);
        assertEquals("US-0100", parks.get(1).reference);
        // 42.0 N is 0.24 degrees of latitude north: 26.7 km along the meridian.
        assertEquals(26.7, parks.get(1).distanceKm, 0.1);
        assertEquals("US-0108", parks.get(9).reference);
    }

    @Test
    public void noUsableCacheOrPositionIsAnError() throws Exception {
        cache("BELLETO-POTA-CATALOG\t1\tUS-MA", "US-0001\tBushnell+Park\tUS-CT\t41.7637\t-72.6851");
        expectFailure(() -> offline("US-CT"), "no park catalog is cached");

        cache("BELLETO-POTA-CATALOG\t1\tUS-CT", "US-0001\tBushnell+Park\tUS-CT\tnorth\t-72.6851");
        expectFailure(() -> offline("US-CT"), "no park catalog is cached");

        expectFailure(() -> offline("CT"), "country/subdivision is unavailable");
        expectFailure(() -> new NearbyPotaParkService(folder.getRoot())
                .find(new NearbyPotaParkFinder.Position(Double.NaN, 0), "US-CT", false), "GPS position");
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void expectFailure(Call call, String message) {
        try {
            call.run();
            fail("expected a failure: " + message);
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }
}
