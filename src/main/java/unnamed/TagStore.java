package unnamed;

import java.util.List;

/**
 * The work database's WorkTag access: the tags each work spec carries (its worker's class name
 * among them), read for the diagnostics report.
 */
public final class TagStore {
    public final Scheduler database;

    public TagStore(Scheduler database) {
        this.database = database;
    }

    /** The distinct tags of one work spec; empty when it has none. */
    public final List<String> getTagsForWorkSpecId(String workSpecId) {
        workSpecId.getClass();
        return (List<String>) DatabaseExecutor.runQuery(database, true, false, new WorkSpecQuery(5, workSpecId));
    }
}
