package unnamed;

import java.util.List;

/**
 * One cached-location query against an activation program's catalog: kind 0 looks for the
 * references nearest a GNSS fix, kind 1 for the references matching typed text. Both pass the
 * time of the query, so the catalog can skip references not valid then.
 */
public final class LocationLoader {
    public final int kind;
    /** The LatLon fix (kind 0) or the trimmed query text (kind 1). */
    public final Object query;
    public final long nowMillis;

    public LocationLoader(LatLon fix, long nowMillis, int kind) {
        this.kind = kind;
        this.query = fix;
        this.nowMillis = nowMillis;
    }

    public LocationLoader(String text, long nowMillis, int kind) {
        this.kind = kind;
        this.query = text;
        this.nowMillis = nowMillis;
    }

    /** The catalog's entries for this query, as LocatedEntry rows. */
    public List load(CatalogAdapter catalog) {
        switch (kind) {
            case 0:
                return catalog.nearby((LatLon) query, nowMillis);
            default:
                return catalog.search((String) query, nowMillis);
        }
    }
}
