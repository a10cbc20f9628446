package unnamed;

import java.util.ArrayList;

/**
 * The current activation as the runtime sees it: read through the persisted activity state, so a
 * change saved by another writer is picked up on the next read. catalogs resolves the references
 * of the activations it hands out.
 */
public final class ActivationStore {
    public final ActivityStateStore state;
    public final Catalogs catalogs;

    public ActivationStore(ActivityStateStore state, Catalogs catalogs) {
        if (state == null) {
            Checks.fail("Activation state is required.");
            throw null;
        }
        this.state = state;
        this.catalogs = catalogs;
    }

    /** The current activation, reloaded when the saved revision has moved on. */
    public Activation current() {
        return state.getSnapshot().mode;
    }

    /** The stored activations: the current one while it is active, else none. */
    public ArrayList listActivations() {
        ArrayList activations = new ArrayList<>();
        Activation current = current();
        if (current != null && current.isActive()) {
            activations.add(current);
        }
        return activations;
    }
}
