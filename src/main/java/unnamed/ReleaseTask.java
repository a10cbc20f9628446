package unnamed;

/**
 * One step of giving up a transmit reservation. Kind 2 releases the reservation: from the QSO
 * transmitter it is cancelled on the transmit coordinator; from the radio controller, whose lease
 * is already cancelled, the release is logged before the phase returns to RX. Kind 3 is the lease
 * fallback: the radio controller releases the lease itself and returns to RX when nothing keyed.
 */
public final class ReleaseTask implements Runnable, ThrowingRunnable {
    public final Object owner;
    public final ReleaseToken token;
    public final int kind;

    public ReleaseTask(Object owner, ReleaseToken token, int kind) {
        this.owner = owner;
        this.token = token;
        this.kind = kind;
    }

    public ReleaseTask(int kind, RadioOperatingController radio) {
        this(radio, null, kind);
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                if (owner instanceof QsoTransmitter) {
                    ((QsoTransmitter) owner).session.cancel(token);
                } else {
                    ((RadioLog) ((RadioOperatingController) owner).third).log("TX reservation released; returning to RX");
                }
                return;
            case 3:
                ((QsoTransmitter) owner).transceiver.releaseLease(token);
                return;
            default:
                throw new IllegalStateException("ReleaseTask kind " + kind + " is not a release step");
        }
    }
}
