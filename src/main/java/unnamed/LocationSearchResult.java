/*
 * Pairs a lookup status with an unmodifiable, null-free copy of the result entries; fromError
 * builds a failed result from an exception.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class LocationSearchResult {
    public final CatalogLookupResult status;
    public final List items;

    public LocationSearchResult(CatalogLookupResult status, List entries) {
        this.status = status;
        // The copy is taken at construction, so later changes to the caller's list do not reach
        // items.
        ArrayList result = new ArrayList(entries.size());
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            // Null entries are dropped, so readers never meet a null item.
            Object next = iter.next();
            if (next != null) {
                result.add(next);
            }
        }
        this.items = Collections.unmodifiableList(result);
    }

    public static LocationSearchResult fromError(Throwable t) {
        List empty = Collections.emptyList();
        // An exception without a message gets a fixed fallback text.
        String msg = t.getMessage() == null ? "Location search unavailable" : t.getMessage();
        // The same empty list serves as the status entries and as the items.
        return new LocationSearchResult(new CatalogLookupResult(5, 0, msg, empty), empty);
    }
}
