package unnamed;

/**
 * A step of the TX closeout sequence (TaskRunner): kind 1 is the last one, the TX owner release,
 * run after the reservation and lease steps. The transmitter's coordinator gives up its slot,
 * so the next QSO or CQ can take the transmitter, and the closeout log records it.
 */
public final class OwnerReleaseTask implements Runnable {
    public final QsoTransmitter transmitter;
    public final DiagnosticLog log;
    public final int kind;

    public OwnerReleaseTask(QsoTransmitter transmitter, DiagnosticLog log, int kind) {
        this.transmitter = transmitter;
        this.log = log;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) {
            throw new IllegalStateException("OwnerReleaseTask kind " + kind + " is not a release step");
        }
        transmitter.session.clearOwner();
        log.log("TX owner released");
    }
}
