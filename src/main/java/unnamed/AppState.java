package unnamed;

/**
 * The restore storage the activity offers, and whether it offers one; guarded by its own monitor.
 */
public final class AppState {
    public StorageSet restoreStorage;
    public boolean restoreAvailable;
}
