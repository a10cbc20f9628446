package unnamed;

import java.util.List;

/**
 * One activation program's local reference catalog as the location index and the cached lookups
 * reach it. Each program has at most one adapter (IgnoreMap refuses a second), and the index
 * orders its adapters by program.
 */
public interface CatalogAdapter {
    /** The program whose references this catalog holds. */
    ProgramId programId();

    /** The same program under the name the catalog sources use (ordering, spot lookups). */
    default ProgramId getSettings() {
        return programId();
    }

    /**
     * What the catalog holds now. It may throw while the catalog store cannot be read; callers
     * then treat the catalog as unavailable.
     */
    CatalogSnapshot snapshot();

    /** The references nearest the fix, as LocatedEntry rows, valid at nowMillis. */
    List nearby(LatLon fix, long nowMillis);

    /** The references whose reference or name matches the text, as LocatedEntry rows. */
    List search(String text, long nowMillis);
}
