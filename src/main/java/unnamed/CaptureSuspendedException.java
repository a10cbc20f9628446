/*
 * An IllegalStateException with a fixed message signalling that receive capture is paused for
 * transmission.
 */
package unnamed;

public final class CaptureSuspendedException extends IllegalStateException {
    public CaptureSuspendedException() {
        super("RX capture is intentionally suspended for TX");
    }
}
