package unnamed;

import java.util.List;

/**
 * One activation program's local reference catalog as the location index and the cached lookups
 * reach it. Each program has at most one adapter (IgnoreMap refuses a second), and the index
 * orders its adapters by program. These are the catalogs of LogRepository (SpotSource): the
 * program, the nearby and text lookups and the streaming of every entry are theirs; only the
 * snapshot of what the catalog holds is added here.
 */
public interface CatalogAdapter extends LogRepository {
    /** The program whose references this catalog holds (the catalog sources call it getSettings). */
    default ProgramId programId() {
        return getSettings();
    }

    /**
     * What the catalog holds now. It may throw while the catalog store cannot be read; callers
     * then treat the catalog as unavailable.
     */
    CatalogSnapshot snapshot();

    /** The references nearest the fix, as LocatedEntry rows, valid at nowMillis. */
    default List nearby(LatLon fix, long nowMillis) {
        return listItems(fix, nowMillis);
    }

    /** The references whose reference or name matches the text, as LocatedEntry rows. */
    default List search(String text, long nowMillis) {
        return listByKey(nowMillis, text);
    }
}
