/*
 * Keeps an importer-built location index in step with the activation catalogs and their
 * confirmation links. The constructor keeps the non-null adapters in a sorted order. ensureLoaded
 * loads the importer once behind a volatile double-checked flag; if that load throws, the flag
 * stays unset and the next call tries again. lookup queries the importer and wraps the answer or
 * the failure in a result. isCurrent builds a text fingerprint from each available catalog's id,
 * revision and content hash plus the filtered, sorted links. It compares the fingerprint's SHA-256
 * with the stored lineage hash, saves a new generation when they differ, and reports problems
 * through the warnings consumer.
 */
package unnamed;

import app.belleto.app.CatalogImporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class LocationIndex {
    public final Object stateLock = new Object();
    public final Object lock = new Object();
    /**
     * Volatile so that the unlocked check in ensureLoaded sees a true written under stateLock by
     * another thread.
     */
    public volatile boolean ready;
    public final List catalogs;
    public final CatalogImporter importer;
    public final StateExporter exporter;
    public final Consumer warnings;

    public LocationIndex(
            ArrayList adapters,
            CatalogImporter importer,
            StateExporter exporter,
            Consumer warnings) {
        ArrayList<CatalogAdapter> ordered = new ArrayList();
        for (Object item : adapters) {
            CatalogAdapter adapter = (CatalogAdapter)item;
            if (adapter != null) {
                ordered.add(adapter);

            }
        }
        // Sorting by the ValueExtractor 0 key means isCurrent walks the catalogs in the same order
        // however they were supplied, as long as those keys differ.
        ordered.sort(
                Comparator.comparing(
                        new ValueExtractor(0)));
        ArrayList<CatalogAdapter> exclude = new ArrayList(ordered.size());
        for (Object adapter : ordered) {
            exclude.add(((CatalogAdapter)adapter));

        }
        this.catalogs =
                Collections.unmodifiableList(
                        exclude);
        this.importer = importer;
        this.exporter = exporter;
        this.warnings = warnings;
    }

    public final void ensureLoaded() {
        if (ready) {
            return;
        }
        // The second check under the lock stops two threads that both read false from loading
        // twice.
        synchronized (stateLock) {
            if (!ready) {
                importer.load();

                ready = true;
            }
        }
    }

    public final CatalogLookupResult lookup(
            GeoBounds areaOfInterest,
            ItemList adapters,
            LatLon departureLocation) {
        ensureLoaded();
        // Even after ensureLoaded, an importer state that is not loaded gives code 3 and no query
        // is made.
        if (!((IndexState) importer.state).loaded) {
            return new CatalogLookupResult(
                    3,
                    1,
                    "The cached location map is not ready",
                    Collections.emptyList());
        }
        try {
            List<String> cached =
                    importer.query(
                            areaOfInterest,
                            adapters,
                            departureLocation);
            return new CatalogLookupResult(1, 1, "", cached);
        } catch (RuntimeException | LinkageError e) {
            List<String> cached =
                    Collections.emptyList();
            // A null or blank exception message becomes "unknown failure".
            String failure = failureText(e.getMessage());
            return new CatalogLookupResult(4, 1, failure, cached);

        }
    }

    /**
     * Failures of a snapshot, the exporter, the save or the warnings consumer are caught, and the
     * answer then falls back to the importer's loaded flag.
     */
    public final boolean isCurrent(long refreshAfterMs) {
        ArrayList<CatalogAdapter> available = new ArrayList();
        // With one available catalog, the fingerprint reads prefix|id:revision:hash, followed by
        // the confirmation part.
        StringBuilder lineage = new StringBuilder("location-index-lineage-v3");
        // Set when any catalog throws or is unavailable; such a catalog is left out of the
        // fingerprint and of the rebuild.
        boolean in = false;
        for (CatalogAdapter ai : (List<CatalogAdapter>) catalogs) {
            CatalogSnapshot snap;
            try {
                snap = ai.snapshot();
            } catch (RuntimeException | LinkageError e){
                in = true;
                String warning = ai.programId().id.concat(" activation catalog unavailable; retained index preferred");
                try {
                    this.warnings.accept(warning);
                } catch (RuntimeException | LinkageError e2){
                    // warnings are best-effort
                }
                continue;
            }
            if (!snap.available) {
                in = true;
                String warning = ai.programId().id.concat(" activation catalog unavailable; retained index preferred");
                try {
                    this.warnings.accept(warning);
                } catch (RuntimeException |LinkageError e){
                    // warnings are best-effort
                }

            } else {
                available.add(ai);
                lineage.append('|');
                lineage.append(ai.programId().id);
                lineage.append(':');
                lineage.append(snap.revision);
                lineage.append(':');
                lineage.append(snap.contentHash);
            }
        }

        // With no catalog available nothing can be rebuilt, so the answer is just whether an index
        // is loaded.
        if (available.isEmpty()) {
            return ((IndexState) importer.state).loaded;
        }
        // When some catalogs are missing but an index is loaded, that index is kept rather than
        // rebuilt from a partial set.
        if (in && ((IndexState) importer.state).loaded) {
            return true;
        }
        List<ProgramLink> programLinks;
        try{

            programLinks = new ArrayList(exporter.listEntries());
        } catch (RuntimeException | LinkageError e){
            try {
                this.warnings.accept(
                        "Activation location confirmations unavailable; retained index used"
                );
            } catch (RuntimeException | LinkageError e2){
                // warnings are best-effort
            }
            return ((IndexState) importer.state).loaded;

        }

        Predicate<ProgramLink> status =
                new FilterPredicate(1);
        // Links matched by FilterPredicate 1 are dropped before they are sorted and counted.
        programLinks.removeIf(status);

        // Sorting on three keys makes the fingerprint independent of the order in which the
        // exporter lists the links.
        programLinks.sort(
                Comparator.comparing(
                        new ValueExtractor(1)).thenComparing(
                        new ValueExtractor(2)).thenComparing(
                        new ValueExtractor(3)
                )
        );


        // The link count comes first, and each field carries a length prefix, so neighbouring
        // links and fields cannot run together into the same text.
        lineage.append("|confirmations:").append(programLinks.size());
        for (ProgramLink link :
                programLinks) {
            appendField(lineage,link.reference);
            appendField(lineage,link.programId.id);
            appendField(lineage,link.locationId);
            appendField(lineage,link.relationship.name());
            lineage.append(':').append(link.durationMillis);
        }
        String fingerprint = lineage.toString();
        IndexState state = (IndexState) importer.state;
        // Only the hash of the fingerprint is stored, so the two are compared through
        // its SHA-256.
        String lineageHash = DedupLogWriter.sha256Hex(fingerprint);
        // A loaded index with the same hash is current, so nothing is saved.
        if (state.loaded
                && state.lineageHash.equals(
                lineageHash)) {
            return true;
        }
        boolean rebuilt;
        try {
            // available holds only the catalogs whose snapshot was available; the importer gets
            // its own copy of the link list and the new hash.
            rebuilt = importer.saveLocations(available,new ArrayList(programLinks),refreshAfterMs,lineageHash);
        } catch (RuntimeException | LinkageError e){
            String message = failureText(e.getMessage());
            try {
                this.warnings.accept(
                        "Shared activation location index unavailable: " + message
                );
            } catch (RuntimeException | LinkageError e2){
                // warnings are best-effort
            }
            return ((IndexState) importer.state).loaded;
        }
        // A false return only adds a warning; the result still comes from the loaded flag, which
        // the earlier generation can keep true.
        if (!rebuilt) {
            try {
                this.warnings.accept(
                        "Shared activation location index rebuild failed; retained prior generation remains in use");
            } catch (RuntimeException | LinkageError e){
                // warnings are best-effort
            }
        }
        return ((IndexState) importer.state).loaded;

    };

    /**
     * Writes :length:value, e.g. "K1" gives ":2:K1" and null gives ":0:", so a ':' inside a value
     * cannot move text into the next field.
     */
    public static void appendField(StringBuilder target, String value) {
        String safe =
                value == null ? "" : value;

     target.append(':').append(safe.length()).append(':').append(safe);
    }

    /**
     * Null or blank gives "unknown failure"; otherwise the trimmed text, e.g. " timeout " gives
     * "timeout".
     */
    public static String failureText(String message) {
        String failure =
                message == null
                        || message.trim().isEmpty()
                        ? "unknown failure"
                        : message.trim();
        return failure;
    }

    /** The failure text of a direct lookup, as failureText gives it. */
    public static String describeError(String message) {
        return failureText(message);
    }

    /**
     * Gives the same result as failureText.
     */
    public static String cleanMessage(String message) {
        return failureText(message);
    }
}
