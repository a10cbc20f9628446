package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The TX meter trace of the transmission now keyed under the coordinator (TxCoordinator.ptt): the
 * worker that the last playback started, so an operator action can mark the running trace.
 */
public final class TxMeterTrace {
    public final AtomicReference<LookupWorker> current = new AtomicReference<>();

    /** The trace of the latest playback, or null before the first one. */
    public LookupWorker currentTrace() {
        return current.get();
    }

    /** A new playback's trace replaces the previous one. */
    public void begin(LookupWorker worker) {
        current.set(worker);
    }
}
