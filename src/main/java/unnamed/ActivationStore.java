package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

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

    /**
     * Starts an activation of program with references and makes it the current one, saved before
     * it counts: under the store lock the revision moves on and the state is written; when the
     * write fails the previous activation and revision are put back and the start fails. A
     * program or reference list that cannot make an activation fails with
     * IllegalArgumentException.
     */
    public Activation resolveOnRadio(ProgramId program, List references, long startedAt,
            boolean commentEnabled, StatusFlags defaults) {
        Activation started = Activation.fromProgram(program, references, startedAt, "", commentEnabled,
                defaults, defaults != null);
        ReentrantLock lock = ActivityStateStore.LOCK;
        lock.lock();
        try {
            state.reloadRevision();
            Activation previous = (Activation) state.stateHolder.delegate;
            long previousRevision = state.revision;
            state.stateHolder.restoreActivation(started);
            // The revision wraps from Long.MAX_VALUE to 1, so it stays positive.
            state.revision = previousRevision == Long.MAX_VALUE ? 1L : previousRevision + 1;
            if (!state.saveState(started)) {
                state.restore(previous, previousRevision);
                throw new IllegalStateException("the activation could not be saved");
            }
        } finally {
            // The snapshot is rebuilt before unlocking, so it matches the stored state either way.
            state.snapshot = new TimedKey2((Activation) state.stateHolder.delegate, state.revision);
            lock.unlock();
        }
        return started;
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
