/*
 * Handles the failure of an operator message waveform, but only if nothing has moved on since the
 * task was created. The session's sequence token, the owner's last sequence and the session
 * generation must all still match. The PreparedQso must still be the slot's value or the current
 * transmission's request. It then cancels that transmission, clears and marks the coordinator
 * busy, shows the error and resumes receiving.
 */
package unnamed;

public final class WaveformFailureTask2 implements Runnable {
    public final QsoSelector owner;
    public final long token;
    public final long epoch;
    public final long sequence;
    public final PreparedQso source;
    public final Throwable error;

    public WaveformFailureTask2(QsoSelector owner, long token, long epoch, long sequence, PreparedQso source, Throwable error) {
        this.owner = owner;
        this.token = token;
        this.epoch = epoch;
        this.sequence = sequence;
        this.source = source;
        this.error = error;
    }

    @Override
    public void run() {
        QsoSelector appSupport = owner;
        // The field sequence is copied first because the local named sequence below shadows it.
        long taskToken = token, taskEpoch = epoch, taskSequence = sequence;
        PreparedQso expected = source;
        Throwable failure = error;
        ReceiveHostAdapter h = appSupport.operatorSession;
                    TxCoordinator controller = appSupport.radioHub;
                    QsoSession sequence = appSupport.qsoState;
                    if (!sequence.isSequence(taskToken) || taskEpoch != appSupport.lastSequence) return;
                    long active;
                    // The generation is read while holding the session's lock.
                    synchronized (sequence) {
                        active = sequence.generation;
                    }
                    if (taskSequence != active) return;
                    TransmitState transmission = controller.slot.getResult();
                    // Returns when neither the slot value nor the pending transmission's request
                    // is still the failed PreparedQso.
                    if (controller.slot.getValue() != expected && (transmission == null || transmission.currentRequest() != expected)) return;
                    if (transmission != null) transmission.cancel("Operator message waveform failed");
                    controller.clearOwner();
                    controller.clearFlag();
                    controller.markBusy("Operator message waveform failed; select a message to retry");
                    h.showNotice("TX PCM generation failed: " + failure.getMessage());
                    h.resumeReceive();
    }
}
