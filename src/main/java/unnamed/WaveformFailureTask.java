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
        // The selector's own names: the QSO session's sequence and generation are the cycle and
        // epoch, its sequence counter the serial, and the TX coordinator's slot holds the queued
        // signal and the running job.
        TxCoordinator controller = owner.radioHub;
        QsoSession tracker = owner.qsoState;
        if (tracker.isSequence(cycle) && serial == owner.sequenceCounter) {
            long currentEpoch;
            // The epoch is read under the tracker's lock.
            synchronized (tracker) {
                currentEpoch = tracker.generation;
            }
            if (epoch == currentEpoch) {
                TransmitState job = controller.slot.getResult();
                PreparedQso pending = controller.slot.getValue();
                // only react if the failed signal is still the one queued or being sent
                if (pending == failedSignal || pending == null && job != null && job.currentRequest() == failedSignal) {
                    // The running job is cancelled before the controller is reset. After that the
                    // status, event log and failure record are updated.
                    if (job != null) {
                        job.cancel("QSO waveform failed");
                    }
                    controller.clearSlot();
                    controller.markBusy("QSO waveform failed; operator retry required");
                    // A null error message is logged as "null".
                    owner.operatorSession.logMessage("TX PCM generation failed: " + error.getMessage());
                    owner.rollbackSelection(qso.callsign, "tx-pcm-generation-failed", reason, fallback, retryable);
                }
            }
        }
    }
}
