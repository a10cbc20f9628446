package unnamed;

/**
 * A registered result key's callback together with the contract that turns a raw result into the
 * value the callback takes.
 */
public final class ActivityResultRegistryEntry {
    public final ResultCallback callback;
    public final Clock contract;

    public ActivityResultRegistryEntry(ResultCallback callback, Clock contract) {
        this.callback = callback;
        this.contract = contract;
    }
}
