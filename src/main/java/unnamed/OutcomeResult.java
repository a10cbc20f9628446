package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * What a nearby-locations lookup produced: the catalog's answer and the locations picked from it,
 * or, when the lookup itself threw, the error instead.
 */
public final class OutcomeResult {
    /** Null only when the lookup failed with error. */
    public final CatalogLookupResult lookup;
    /** Read-only; empty when nothing was found or the lookup failed. */
    public final List selected;
    public final Throwable error;

    public OutcomeResult(CatalogLookupResult lookup, List selected) {
        this(lookup, selected, null);
    }

    private OutcomeResult(CatalogLookupResult lookup, List selected, Throwable error) {
        this.lookup = lookup;
        this.selected = selected == null ? Collections.emptyList() : selected;
        this.error = error;
    }

    public static OutcomeResult fromError(Throwable error) {
        return new OutcomeResult(null, Collections.emptyList(), error);
    }

    public boolean failed() {
        return error != null;
    }
}
