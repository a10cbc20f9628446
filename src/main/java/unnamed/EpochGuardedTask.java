package unnamed;

import app.belleto.app.Decoder;

public final class EpochGuardedTask implements Runnable {
    public final Runnable action;
    public final Decoder session;
    public final long expectedEpoch;
    public final long tag;

    public EpochGuardedTask(Decoder session, Runnable action, long expectedEpoch, long tag) {
        this.session = session;
        this.action = action;
        this.expectedEpoch = expectedEpoch;
        this.tag = tag;
    }

    @Override
    public final void run() {
        // The action runs only while the session is running and its generation still equals the
        // epoch captured at creation (a reset raises it). Otherwise this stale task does nothing.
        if (session.running && expectedEpoch == session.generation)
            action.run();
    }
}
