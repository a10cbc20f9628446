/*
 * Keeps the parks catalog in a database repository and a cached summary of it in status. When the
 * repository has no catalog but the legacy parks file exists, refreshStatus first runs
 * migrateLegacyCatalog. That method parses the tab-separated parks file and its metadata file,
 * inserts the parks, and checks each stored park before moving the legacy files aside.
 * replaceCatalog and updateMetadata write through the repository and refresh status.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public final class PotaCatalogStore {
    /**
     * Starts as an empty, disabled summary until refreshStatus or replaceCatalog replaces it;
     * volatile so threads reading it without the lock see the latest value.
     */
    public volatile ActivityWindow status = new ActivityWindow(false, 0, 0L, 0L, "", "", 0);
    public final CatalogRepository store;
    public final ParksStore archive;
    public final Consumer reporter;

    public PotaCatalogStore(CatalogRepository catalogRepository, ParksStore parksStore, StatusLogger statusLogger) {
        this.store = catalogRepository;
        this.archive = parksStore;
        this.reporter = message -> statusLogger.log((String) message);
    }

    /**
     * Copies the window with its first flag forced true and its final int set to 0, keeping limit,
     * times, name and label.
     */
    public static ActivityWindow markMigrated(ActivityWindow window) {
        return new ActivityWindow(true, window.limit, window.startMillis, window.endMillis, window.name, window.label, 0);
    }

    public final ParkEntry findPark(String reference) {
        CatalogRepository store = this.store;
        // Locks the repository object rather than this store, so lookups serialize with other code
        // locking the repository, not with this class's synchronized methods.
        synchronized (store) {
            ParkEntry park = null;
            try {
                LastSessionRecord catalog = ((LogbookRepository)store.dao).latestCatalog();
                // With no catalog or no matching row the method returns null; a RuntimeException
                // or LinkageError from the lookup also yields null.
                if (catalog != null) {
                    PotaPark row = ((LogbookRepository)store.dao).findPark(catalog.id, AwardLabels.normalizeReference(reference));
                    if (row != null) {
                        park = new ParkEntry(row.reference, row.name, row.location, row.latitude, row.longitude);
                    }
                    return park;
                }
            }
            catch (RuntimeException | LinkageError runtimeException) {
                return null;
            }
        }
        return null;
    }

    public final synchronized void refreshStatus() {
        ActivityWindow current = this.store.lastQsoLogActivity();
        // Migration runs only when the repository reports no catalog and the legacy file exists.
        // The summary is read again afterwards so status reflects any inserted rows.
        if (!current.enabled && this.archive.getParksFile().isFile()) {
            this.migrateLegacyCatalog();
            current = this.store.lastQsoLogActivity();
        }
        this.status = PotaCatalogStore.markMigrated(current);
    }

    public final synchronized void updateMetadata(long millis, String name, String label) {
        // Metadata changes are ignored while status is not active.
        if (!this.status.isActive()) {
            return;
        }
        this.store.updateLastSession(millis, name, label);
        this.status = PotaCatalogStore.markMigrated(this.store.lastQsoLogActivity());
    }

    public final void migrateLegacyCatalog() {
        ParksStore archive = this.archive;
        File directory = archive.directory;
        File parksFile = archive.getParksFile();
        LegacyCatalog catalog;
        if (!parksFile.isFile()) {
            catalog = new LegacyCatalog(Collections.EMPTY_LIST, 0L, 0L, "", "");
        } else {
            ArrayList legacyParks = new ArrayList<>();
            // Stays true only when the whole catalog file was read and closed without error
            boolean complete = false;
            try (LineReader reader = new LineReader(new InputStreamReader(new FileInputStream(parksFile), StandardCharsets.UTF_8))) {
                CatalogLine header = reader.nextLine();
                // A missing or different header leaves complete false, so the file is treated as
                // empty and migration is skipped.
                if (header != null && !header.ignorable && "BELLETO-POTA-CATALOG\t1\tGLOBAL".equals(header.text)) {
                    complete = true;
                    CatalogLine line;
                    while ((line = reader.nextLine()) != null) {
                        if (line.ignorable) {
                            continue;
                        }
                        // The -1 limit keeps trailing empty fields, so a line ending in a tab
                        // still counts five fields; lines with any other count are skipped.
                        String[] fields = line.text.split("\\t", -1);
                        if (fields.length != 5) {
                            continue;
                        }
                        // A bad coordinate drops only that line, and parks that fail isValid are
                        // dropped silently.
                        try {
                            ParkEntry park = new ParkEntry(ParksStore.decodeParam(fields[0]), ParksStore.decodeParam(fields[1]),
                                    ParksStore.decodeParam(fields[2]), Double.parseDouble(fields[3]), Double.parseDouble(fields[4]));
                            if (park.isValid()) {
                                // The 200001st valid park makes the whole file incomplete, so
                                // nothing is migrated rather than a truncated catalog.
                                if (legacyParks.size() >= 200000) {
                                    complete = false;
                                    break;
                                }
                                legacyParks.add(park);
                            }
                        }
                        catch (NumberFormatException numberFormatException) {
                        }
                    }
                }
            }
            catch (Exception exception) {
                // An exception from opening, reading or closing the file also discards everything
                // read so far.
                complete = false;
            }
            if (!complete) {
                catalog = new LegacyCatalog(Collections.EMPTY_LIST, 0L, 0L, "", "");
            } else {
                File metaFile = new File(directory, "pota-parks-GLOBAL.meta");
                CatalogMetadata metadata;
                if (!metaFile.isFile()) {
                    metadata = CatalogMetadata.empty();
                } else {
                    try (LineReader reader = new LineReader(new InputStreamReader(new FileInputStream(metaFile), StandardCharsets.UTF_8))) {
                        CatalogLine header = reader.nextLine();
                        CatalogLine values = reader.nextLine();
                        // The metadata file must have the exact header and a second line of four
                        // fields; anything else, including unparsable numbers, gives empty
                        // metadata.
                        if (header == null || values == null || header.ignorable || values.ignorable
                                || !"BELLETO-POTA-METADATA\t1".equals(header.text)) {
                            metadata = CatalogMetadata.empty();
                        } else {
                            String[] fields = values.text.split("\\t", -1);
                            if (fields.length != 4) {
                                metadata = CatalogMetadata.empty();
                            } else {
                                metadata = new CatalogMetadata(Long.parseLong(fields[0]), Long.parseLong(fields[1]),
                                        ParksStore.decodeParam(fields[2]), ParksStore.decodeParam(fields[3]));
                            }
                        }
                    }
                    catch (Exception exception) {
                        metadata = CatalogMetadata.empty();
                    }
                }
                // Times that are zero or negative fall back to the parks file's modification time,
                // clamped at 0; with no metadata file, both times become that modification time.
                long fallbackMillis = Math.max(0L, parksFile.lastModified());
                long metadataMillis = metadata.metadataMillis;
                long catalogMillis = metadata.catalogMillis;
                catalog = new LegacyCatalog(legacyParks, metadataMillis <= 0L ? fallbackMillis : metadataMillis,
                        catalogMillis <= 0L ? fallbackMillis : catalogMillis, metadata.name, metadata.label);
            }
        }
        List parks = catalog.parks;
        if (parks.isEmpty()) {
            this.reporter.accept("POTA SQLite migration skipped: legacy catalog is unreadable or empty");
            return;
        }
        long catalogMillis = catalog.catalogMillis;
        long metadataMillis = catalog.metadataMillis;
        // After the fallback above, this case is reached only when the file's modification time
        // was also 0.
        if (catalogMillis <= 0L) {
            catalogMillis = metadataMillis;
        }
        // The catalog repository stores parks as PotaPark rows; the file's parks are ParkEntry.
        ArrayList rows = new ArrayList<>(parks.size());
        for (Object each : parks) {
            ParkEntry park = (ParkEntry) each;
            rows.add(new PotaPark(park.reference, park.name, park.location, park.latitude, park.longitude));
        }
        // If the insert fails, the legacy files stay in place and the next refresh tries again.
        if (!this.store.insertSessionEntries(rows, catalogMillis, catalog.name, catalog.label)) {
            this.reporter.accept("POTA SQLite migration failed: legacy catalog was retained");
            return;
        }
        if (metadataMillis != catalogMillis) {
            this.store.updateLastSession(metadataMillis, catalog.name, catalog.label);
        }
        ActivityWindow migrated = this.store.lastQsoLogActivity();
        int count = migrated.limit;
        // Verification needs an enabled summary, a stored count equal to the file's park count, an
        // intact database, and a reload of the same size.
        if (migrated.enabled && count == parks.size() && this.store.isDatabaseIntact()) {
            List stored = this.store.loadCurrentEntries();
            if (stored != null && parks.size() == stored.size()) {
                // Both lists are sorted with one comparator so they can be compared position by
                // position; Double.compare treats NaN as equal to NaN but 0.0 as unequal to -0.0.
                Comparator comparator = Comparator.comparing(new ListFactory(10));
                ArrayList legacySorted = new ArrayList<>(parks);
                ArrayList storedSorted = new ArrayList<>(stored.size());
                for (Object each : stored) {
                    PotaPark row = (PotaPark) each;
                    storedSorted.add(new ParkEntry(row.reference, row.name, row.location, row.latitude, row.longitude));
                }
                legacySorted.sort(comparator);
                storedSorted.sort(comparator);
                for (int i = 0; i < legacySorted.size(); ++i) {
                    ParkEntry legacy = (ParkEntry)legacySorted.get(i);
                    ParkEntry saved = (ParkEntry)storedSorted.get(i);
                    if (!legacy.reference.equals(saved.reference) || !legacy.name.equals(saved.name) || !legacy.location.equals(saved.location) || Double.compare(legacy.latitude, saved.latitude) != 0 || Double.compare(legacy.longitude, saved.longitude) != 0) {
                        this.reporter.accept("POTA SQLite migration verification failed: legacy catalog retained");
                        return;
                    }
                }
                // The parks file is moved aside first, and the metadata file only if it exists. If
                // either move fails, the parks are already in the database but the message reports
                // the archive retained.
                if (ParksStore.migrateAside(archive.getParksFile())) {
                    File metaFile = new File(directory, "pota-parks-GLOBAL.meta");
                    if (!metaFile.exists() || ParksStore.migrateAside(metaFile)) {
                        this.reporter.accept("POTA SQLite migration verified: parks=" + count);
                        return;
                    }
                }
                this.reporter.accept("POTA SQLite migration verified but legacy archive was retained");
                return;
            }
        }
        this.reporter.accept("POTA SQLite migration verification failed: legacy catalog retained");
    }

    public final synchronized boolean replaceCatalog(List list, long millis, String name, String label) {
        // Lists that are null, empty or larger than 200000 are rejected before any write.
        if (list == null || list.isEmpty() || list.size() > 200000) {
            return false;
        }
        if (!this.store.insertSessionEntries(list, millis, name, label)) {
            return false;
        }
        ActivityWindow current = this.store.lastQsoLogActivity();
        // status is refreshed even when the stored count differs, and the method then returns
        // false.
        this.status = PotaCatalogStore.markMigrated(current);
        return current.enabled && current.limit == list.size();
    }
}
