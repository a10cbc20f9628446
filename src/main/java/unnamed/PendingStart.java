package unnamed;

/**
 * A QSO start that waits for the transmitter: the call to start with, the selection it belongs to
 * (-1 when it was not made from a selection), who called whom, and what started it.
 */
public final class PendingStart {
    public final String call;
    public final long selectionId;
    public final CallDirection origin;
    public final boolean interactive;
    public final SelectionSource source;

    public PendingStart(String call, long selectionId, CallDirection origin, boolean interactive,
            SelectionSource source) {
        this.call = call == null ? "" : call.trim();
        this.selectionId = selectionId;
        this.origin = origin;
        this.interactive = interactive;
        this.source = source;
    }
}
