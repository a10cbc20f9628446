/*
 * Drives the park catalogue store over a SQLite-backed repository and a parks store in a directory
 * under the app's files. Its log lines are collected in a list so the tests can compare them as
 * text. The first test plants a legacy tab-separated file, lets refreshStatus migrate it, and then
 * replaces the catalogue as a download would. It also checks that an empty list or a list with
 * duplicates is refused without touching the stored parks. The second test plants a file with a
 * foreign header and expects migrateLegacyCatalog to skip it and leave the file in place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The POTA park catalogue, built as the app's start builds it: stored in SQLite, looked up by reference. */
@RunWith(RobolectricTestRunner.class)
public class PotaCatalogStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each message the store logs is appended here through log::add. List.toString gives the
     * "[...]" form the assertions compare against.
     */
    private final List<String> log = new ArrayList<>();

    private PotaCatalogStore catalog(File directory) {
        // Creates the directory so the legacy file can be written into it before the store looks
        // for it.
        directory.mkdirs();
        return new PotaCatalogStore(new CatalogRepository(context, 0), new ParksStore(directory), log::add);
    }

    @Test
    public void theLegacyFileMovesIntoTheDatabaseAndADownloadReplacesIt() throws Exception {
        File directory = new File(context.getFilesDir(), "pota");
        PotaCatalogStore parks = catalog(directory);
        File legacy = new File(directory, "pota-parks-GLOBAL.tsv");
        // Only US-1234 of the three rows survives the migration. US-9999 has a latitude of 123,
        // beyond ±90, and US-0001 lacks its longitude column. Hence the log reports parks=1.
        Files.write(legacy.toPath(), ("BELLETO-POTA-CATALOG\t1\tGLOBAL\n"
                + "US-1234\tBushnell+Park\tUS-CT\t41.7637\t-72.6851\n"
                + "US-9999\tNowhere\tUS-XX\t123.0\t0.0\n"
                + "US-0001\tAcadia\tUS-ME\t44.35\n").getBytes(StandardCharsets.UTF_8));
        parks.refreshStatus();
        assertEquals("[POTA SQLite migration verified: parks=1]", log.toString());
        // The lower-case reference finds the park, and the "+" in the stored name comes back as a
        // space.
        ParkEntry park = parks.findPark("us-1234");
        assertEquals("Bushnell Park", park.name);
        assertEquals(41.7637, park.latitude, 1e-9);
        // After migration the file is renamed with a ".migrated" suffix instead of being deleted.
        assertFalse(legacy.exists());
        assertTrue(new File(directory, "pota-parks-GLOBAL.tsv.migrated").isFile());

        assertTrue(parks.replaceCatalog(Arrays.asList(
                new PotaPark("US-0001", "Acadia", "US-ME", 44.35, -68.21),
                new PotaPark("US-0002", "Arches", "US-UT", 38.73, -109.59)), 1_700_000_000_000L, "GLOBAL", "all"));
        // The status limit equals the number of parks in the new catalogue, and the migrated
        // US-1234 is gone.
        assertEquals(2, parks.status.limit);
        assertNull(parks.findPark("US-1234"));
        assertEquals("Arches", parks.findPark("US-0002").name);
        // Both refusals return false: one is an empty list, the other has references that differ
        // only in case. The Acadia row from the accepted list is still found afterwards.
        assertFalse(parks.replaceCatalog(Collections.emptyList(), 1_700_000_100_000L, "GLOBAL", "all"));
        assertFalse(parks.replaceCatalog(Arrays.asList(new PotaPark("US-0003", "A", "US-UT", 1, 1),
                new PotaPark("us-0003", "B", "US-UT", 1, 1)), 1_700_000_100_000L, "GLOBAL", "all"));
        assertEquals("Acadia", parks.findPark("US-0001").name);
    }

    @Test
    public void aLegacyFileWithAnotherHeaderIsLeftInPlace() throws Exception {
        File directory = new File(context.getFilesDir(), "other");
        PotaCatalogStore parks = catalog(directory);
        File unreadable = new File(directory, "pota-parks-GLOBAL.tsv");
        Files.write(unreadable.toPath(), "SOMETHING ELSE\nUS-0001\tAcadia\tUS-ME\t44.35\t-68.21\n"
                .getBytes(StandardCharsets.UTF_8));
        parks.migrateLegacyCatalog();
        // The foreign header makes the file count as unreadable, so nothing is migrated and the
        // file is not renamed.
        assertEquals("[POTA SQLite migration skipped: legacy catalog is unreadable or empty]", log.toString());
        assertTrue(unreadable.isFile());
    }
}
