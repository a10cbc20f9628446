package unnamed;

import java.io.IOException;

/**
 * The radio read behind an initial frequency lookup, run on the radio's transport thread. It only
 * reads while the session is still the one the lookup was started for (same committed sequence,
 * same active tag); a newer connection or a closed controller gives null, which the caller turns
 * into an empty result.
 */
public final class TransceiverStateRead implements CallableAction {
    public final RadioInitializer owner;
    public final long generation;
    public final String initKey;

    public TransceiverStateRead(RadioInitializer owner, long generation, String initKey) {
        this.owner = owner;
        this.generation = generation;
        this.initKey = initKey;
    }

    @Override
    public Object call() throws IOException {
        RadioSession3 session = owner.runtime.core.cache;
        if (!session.sequence.matchesCommitted(generation)
                || (initKey != null && !initKey.equals(session.activeTag))) {
            return null;
        }
        RadioControl2 controller = session.transport;
        return controller == null ? null : controller.readState(false);
    }
}
