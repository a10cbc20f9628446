package unnamed;

/**
 * The restore storage the activity offers, and whether it offers one; guarded by its own monitor.
 * It also keeps the station geography once its loader has parsed the tables.
 */
public final class AppState {
    public StorageSet restoreStorage;
    public boolean restoreAvailable;
    public Geography geography;
    /** The UI services' binding, which the attach hands over once it has built it. */
    public UiBinding binding;

    public synchronized void attach(UiBinding binding) {
        this.binding = binding;
    }
}
