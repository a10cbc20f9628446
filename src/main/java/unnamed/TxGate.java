package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Guards one keying of the radio: the transmission must still be wanted, the TX coordinator must
 * still hold its lease and the permitted window must not have closed. startTx checks it before
 * keying, and the radio driver checks it again just before it sends the key-up frame.
 */
public final class TxGate implements FrameCallback {
    public final RadioOperatingController host;
    public final BooleanSupplier stillWanted;
    public final ReleaseToken lease;
    public final SlotWindow permit;
    public final int kind;

    public TxGate(RadioOperatingController host, BooleanSupplier stillWanted, ReleaseToken lease, SlotWindow permit,
            int kind) {
        this.host = host;
        this.stillWanted = stillWanted;
        this.lease = lease;
        this.permit = permit;
        this.kind = kind;
    }

    public void check() throws IOException {
        if (this.stillWanted != null && !this.stillWanted.getAsBoolean()) {
            throw new IOException("Transmit refused: the transmission is no longer wanted.");
        }
        // The TX layout's nested controller holds the coordinator in first and the clock in fifth.
        RadioOperatingController radio = (RadioOperatingController) this.host.second;
        if (!((TxCoordinator) radio.first).holds(this.lease)) {
            throw new IOException("Transmit refused: the TX lease is no longer held.");
        }
        if (this.permit != null && ((LongSupplier) radio.fifth).getAsLong() > this.permit.deadline) {
            throw new IOException("Transmit refused: the permitted TX window has closed.");
        }
    }

    /** The last check, just before key-up; a refusal stops the driver's transmit. */
    @Override
    public void flush() {
        try {
            check();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
