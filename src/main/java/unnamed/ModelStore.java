package unnamed;

import java.util.LinkedHashMap;

/**
 * The activity's store of retained state owners, keyed by the provider key of each owner. It is
 * handed over a configuration change, and its owners are released when the activity finishes.
 */
public final class ModelStore {
    public final LinkedHashMap registry = new LinkedHashMap();
}
