package unnamed;

import java.util.concurrent.CancellationException;

/**
 * One transmission handed to the radio: the message, its mode, the transmit generation (derived
 * from the slot it starts in), the audio offset, the slot parity and the partner's call (empty
 * for a CQ). The radio drivers check it just before keying, so a request canceled while the port
 * was being drained never keys the transmitter.
 */
public final class TxRequest {
    public final String message;
    public final FtMode mode;
    public final long generation;
    public final int offsetHz;
    public final OperatorId slot;
    public final String partner;
    private volatile boolean canceled;
    private volatile boolean prepared;

    public TxRequest(String message, FtMode mode, long generation, int offsetHz, OperatorId slot, String partner) {
        this.message = message == null ? "" : message;
        this.mode = mode;
        this.generation = generation;
        this.offsetHz = offsetHz;
        this.slot = slot;
        this.partner = partner == null ? "" : partner;
    }

    /** A CQ has no partner; a reply names the station it answers. */
    public boolean isCq() {
        return partner.isEmpty();
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Throws when the request was canceled, so the caller stops before keying. */
    public void ensureActive() {
        if (canceled) {
            throw new CancellationException("TX request canceled before keying: " + message);
        }
    }

    /** The last check before the radio is keyed; from here on the request counts as started. */
    public void prepare() {
        ensureActive();
        prepared = true;
    }

    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public String toString() {
        return "TxRequest(message=" + message + ", mode=" + mode + ", generation=" + generation
                + ", offsetHz=" + offsetHz + ", slot=" + slot + ", partner=" + partner + ")";
    }
}
