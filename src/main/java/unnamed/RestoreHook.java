package unnamed;

/**
 * The UI's hook into the restore set (kind 0): running it takes the set's app-state restore step
 * (StorageSet.fourth, ObjectTask 19 on the activity's AppState) once a database restore has put
 * the files back. The step's own failure reaches the caller unchanged.
 */
public final class RestoreHook implements ThrowingRunnable {
    public final StorageSet storage;
    public final int kind;

    public RestoreHook(StorageSet storage, int kind) {
        this.storage = storage;
        this.kind = kind;
    }

    @Override
    public void run() throws Exception {
        ((ThrowingRunnable) storage.fourth).run();
    }
}
