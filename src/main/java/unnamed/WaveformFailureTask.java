package unnamed;

/**
 * Handles a failed waveform on the owner's side. It acts only if the cycle is still current, the
 * serial is unchanged and the epoch has not moved, so a stale failure cannot cancel a newer
 * transmission.
 */
public final class WaveformFailureTask implements Runnable {
    public final long cycle;
    public final long serial;
    public final long epoch;
    public final PreparedQso failedSignal;
    public final Throwable error;
    public final CqMessage qso;
    public final WorkspacePage reason;
    public final PreparedQso fallback;
    public final boolean retryable;
    public final QsoSelector owner;

    public WaveformFailureTask(QsoSelector owner, long cycle, long serial, long epoch, PreparedQso signal,
            Throwable error, CqMessage qso, WorkspacePage reason, PreparedQso fallback, boolean retryable) {
        this.owner = owner;
        this.cycle = cycle;
        this.serial = serial;
        this.epoch = epoch;
        this.failedSignal = signal;
        this.error = error;
        this.qso = qso;
        this.reason = reason;
        this.fallback = fallback;
        this.retryable = retryable;
    }

    @Override
    public final void run() {
        TransmitController controller = owner.transmitController;
        CycleTracker tracker = owner.tracker;
        if (tracker.isCurrent(cycle) && serial == owner.serial) {
            long currentEpoch;
            // The epoch is read under the tracker's lock.
            synchronized (tracker) {
                currentEpoch = tracker.epoch;
            }
            if (epoch == currentEpoch) {
                TxJob job = controller.txState.currentJob();
                PreparedQso pending = controller.txState.pendingSignal();
                // only react if the failed signal is still the one queued or being sent
                if (pending == failedSignal || pending == null && job != null && job.signal() == failedSignal) {
                    // The running job is cancelled before the controller is reset. After that the
                    // status, event log and failure record are updated.
                    if (job != null) {
                        job.cancel("QSO waveform failed");
                    }
                    controller.reset();
                    controller.setStatus("QSO waveform failed; operator retry required");
                    // A null error message is logged as "null".
                    owner.eventLog.add("TX PCM generation failed: " + error.getMessage());
                    owner.recordFailure(qso.key, "tx-pcm-generation-failed", reason, fallback, retryable);
                }
            }
        }
    }
}
