package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * What a cached catalog or location-index lookup gave. Status 1 means entries were loaded; the
 * other codes say why there are none (2 the catalog is unavailable, 3 the index or the position is
 * not ready, 4 no adapter or a failed query, 5 the lookup threw), with a message for the
 * operator. count is the second number the lookups report (0 from a catalog, 1 from the index).
 */
public final class CatalogLookupResult {
    public final int status;
    public final int count;
    public final String message;
    public final List entries;

    public CatalogLookupResult(int status, int count, String message, List entries) {
        this.status = status;
        this.count = count;
        this.message = message == null ? "" : message;
        // Read-only, so a caller cannot change what another reader of the same result sees.
        this.entries = entries == null ? Collections.emptyList() : Collections.unmodifiableList(entries);
    }
}
