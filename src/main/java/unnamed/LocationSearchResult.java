package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class LocationSearchResult {
    public final LookupResult status;
    public final List items;

    public LocationSearchResult(LookupResult status, List entries) {
        this.status = status;
        // The list is sized for every entry and then exposed read-only, so items cannot be changed
        // by callers.
        ArrayList result = new ArrayList(entries.size());
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Strings.addNextNonNull(iter, result);
        }
        this.items = Collections.unmodifiableList(result);
    }

    public static LocationSearchResult fromError(Throwable t) {
        List empty = Collections.emptyList();
        // A throwable with a null message gets a fixed fallback text.
        String msg = t.getMessage() == null ? "Location search unavailable" : t.getMessage();
        return new LocationSearchResult(new LookupResult(5, 0, msg, empty), empty);
    }
}
