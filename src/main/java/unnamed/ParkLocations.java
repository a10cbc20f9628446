package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The POTA parks as a location set of the nearby selection and as the park catalog's adapter for
 * the cached lookups: the park catalog store (which its downloader fills) and the format its
 * entries are read in. Only a stored catalog is read; nearby gives the ten parks nearest the
 * position within 200, as the summit catalog does, and the search matches reference or name.
 */
public final class ParkLocations implements LocationSet, CatalogAdapter {
    public final PotaCatalogStore catalog;
    public final CatalogFormat format;

    public ParkLocations(PotaCatalogStore catalog, CatalogFormat format) {
        this.catalog = catalog;
        this.format = format;
    }

    @Override
    public ProgramId program() {
        return ProgramId.POTA;
    }

    @Override
    public ProgramId getSettings() {
        return ProgramId.POTA;
    }

    @Override
    public RetryPolicy2 getStore() {
        ActivityWindow status = catalog.status;
        return new RetryPolicy2(status.isActive(), status.limit, status.startMillis, status.endMillis);
    }

    /** The stored catalog's state: its park count, when it was updated and checked, and its validators. */
    @Override
    public CatalogSnapshot snapshot() {
        ActivityWindow status = catalog.status;
        return new CatalogSnapshot(status.isActive(), status.limit, status.endMillis, "", status.startMillis,
                status.name, status.label);
    }

    @Override
    public List listItems(LatLon position, long nowMillis) {
        if (position == null || !position.isValid() || !catalog.status.isActive()) {
            return Collections.emptyList();
        }
        ArrayList<LocatedEntry> near = new ArrayList<>();
        for (Object item : catalog.store.loadCurrent()) {
            PotaPark park = (PotaPark) item;
            double range = ClubLogClient.haversineDistance(position.latitude, position.longitude, park.latitude,
                    park.longitude);
            if (range <= 200.0) {
                near.add(entry(park, QsoOrigin.NEARBY_CACHE, range));
            }
        }
        near.sort(Comparator.comparingDouble(located -> located.distance));
        return Collections.unmodifiableList(near.size() > 10 ? new ArrayList<>(near.subList(0, 10)) : near);
    }

    /** At most 20 parks whose reference or name holds the text, an exact reference first. */
    @Override
    public List listByKey(long nowMillis, String query) {
        String text = query.trim().toUpperCase(Locale.US);
        if (text.isEmpty() || !catalog.status.isActive()) {
            return Collections.emptyList();
        }
        List rows;
        synchronized (catalog.store) {
            LogbookRepository parks = (LogbookRepository) catalog.store.dao;
            LastSessionRecord stored = parks.latestCatalog();
            rows = stored == null ? Collections.emptyList() : parks.findParks(20, stored.id, text);
        }
        ArrayList<LocatedEntry> found = new ArrayList<>();
        for (Object row : rows) {
            found.add(entry((PotaPark) row, QsoOrigin.CACHE_SEARCH, Double.NaN));
        }
        return Collections.unmodifiableList(found);
    }

    /** Hands every stored park to the consumer, tagged CACHE_SEARCH. */
    @Override
    public void update(long thresholdMillis, DispatchingConsumer3 consumer) {
        for (Object item : catalog.store.loadCurrent()) {
            consumer.accept(entry((PotaPark) item, QsoOrigin.CACHE_SEARCH, Double.NaN).activity);
        }
    }

    private static LocatedEntry entry(PotaPark park, QsoOrigin origin, double distance) {
        return new LocatedEntry(new ActivityEntry(ProgramId.POTA, park.reference, "", park.latitude,
                park.longitude, park.name, ActivationStatus.VERIFIED_ACTIVE, "POTA park catalog", origin, 0), distance);
    }
}
