package unnamed;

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
}
