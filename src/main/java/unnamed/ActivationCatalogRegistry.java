package unnamed;

import java.util.HashMap;

/**
 * The run tokens of scheduled work, one per work id and generation (RuntimeServiceHub's registry
 * form holds one and serializes every access on its own lock, so this map is not synchronized).
 */
public class ActivationCatalogRegistry {
    public final HashMap<WorkGenerationalId, MultiviewEntry> entries = new HashMap<>();

    /** The token of a run that holds one now, or null; nothing is created. */
    public MultiviewEntry peek(WorkGenerationalId id) {
        return entries.get(id);
    }

    /** The run's token, created on its first request and handed out again after that. */
    public MultiviewEntry obtain(WorkGenerationalId id) {
        MultiviewEntry entry = entries.get(id);
        if (entry == null) {
            entry = new MultiviewEntry(id);
            entries.put(id, entry);
        }
        return entry;
    }
}
