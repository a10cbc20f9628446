package unnamed;

public final class SchedulerChecks {
    private SchedulerChecks() {
    }

    /**
     * The invalidation tracker may only refresh a database that is still open; a closed one has
     * no connection to read the modified tables from.
     */
    public static void ensureReady(Scheduler db) {
        if (!db.isOpen()) {
            throw new IllegalStateException("Cannot refresh invalidation: the database is closed");
        }
    }
}
