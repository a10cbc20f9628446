package unnamed;

/**
 * Reads the SOTA summit catalog: the catalog state row (active generation, summit count, when it
 * was checked and updated, and the download validators) and the number of summits stored for a
 * generation.
 */
public final class SotaCatalogDao {
    public final Scheduler database;

    public SotaCatalogDao(Scheduler database) {
        this.database = database;
    }

    /** The catalog state row, or null before the first import. */
    public Generation loadLatest() {
        return (Generation) DatabaseExecutor.execute(database, true, false, new DatabaseQuery3(14));
    }

    public int countSummits(long generation) {
        return (Integer) DatabaseExecutor.execute(database, true, false, new DatabaseJob(11, generation));
    }
}
