package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.belleto.app.PotaCatalogDatabase;

/**
 * The stored POTA park catalogue (the repository the park catalogue store writes each downloaded
 * catalogue into): a catalogue is stored as one generation that replaces the last as a whole.
 */
@RunWith(RobolectricTestRunner.class)
public class PotaParkCatalogStoreTest {
    private CatalogRepository repository;

    @Before
    public void open() {
        // The catalogue database is one per process; each test opens its own in its app's files.
        PotaCatalogDatabase.instance = null;
        repository = new CatalogRepository(RuntimeEnvironment.getApplication(), 0);
    }

    @After
    public void close() {
        repository.close();
        PotaCatalogDatabase.instance = null;
    }

    private static List<String> references(List parks) {
        List<String> references = new ArrayList<>();
        for (Object park : parks) references.add(((PotaPark) park).reference);
        return references;
    }

    @Test
    public void aNewCatalogueReplacesTheStoredOneAndABrokenListLeavesItInPlace() {
        List<PotaPark> first = Arrays.asList(
                new PotaPark("us-0001", "Bushnell Park", "US-CT", 41.7637, -72.6851),
                new PotaPark("US-1680", "Sleeping Giant", "US-CT", 41.42, -72.89));
        assertTrue(repository.insertSessionEntries(first, 1_000L, "parks", "v1"));
        assertEquals(Arrays.asList("US-0001", "US-1680"), references(repository.loadCurrentEntries()));
        ActivityWindow stored = repository.lastQsoLogActivity();
        assertTrue(stored.enabled);
        assertEquals(2, stored.limit);
        assertEquals("v1", stored.label);

        List<PotaPark> second = Arrays.asList(new PotaPark("US-2075", "Hammonasset", "US-CT", 41.26, -72.55));
        assertTrue(repository.insertSessionEntries(second, 2_000L, "parks", "v2"));
        assertEquals(Arrays.asList("US-2075"), references(repository.loadCurrentEntries()));
        assertEquals(1, repository.lastQsoLogActivity().limit);

        // A reference listed twice, or a park without one, refuses the whole list.
        List<PotaPark> duplicated = Arrays.asList(
                new PotaPark("US-0001", "Bushnell Park", "US-CT", 41.7637, -72.6851),
                new PotaPark("us-0001 ", "Bushnell Park again", "US-CT", 41.9, -72.68));
        assertFalse(repository.insertSessionEntries(duplicated, 3_000L, "parks", "v3"));
        List<PotaPark> anonymous = Arrays.asList(new PotaPark(" ", "No reference", "US-CT", 41.0, -72.0));
        assertFalse(repository.insertSessionEntries(anonymous, 3_000L, "parks", "v3"));
        assertEquals(Arrays.asList("US-2075"), references(repository.loadCurrentEntries()));
        assertEquals("v2", repository.lastQsoLogActivity().label);
    }
}
