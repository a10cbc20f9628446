package unnamed;

/**
 * State of CW receive for the session that turned it on: which capture stream it reads and where
 * the next block starts, how many samples were read, and a sequence that moves on every block and
 * every break, so a later block never looks contiguous with one decoded before a gap. Blocks that
 * cannot be decoded are dropped with a reason, and the last reason is kept for the status line.
 */
public final class CwReceiver {
    public final ReceiveLoop source;
    public final TypedLongSupplier clock;
    public final LocalCacheStore store;
    public volatile boolean active;
    public long sessionId;
    public long boundSessionId = -1L;
    public long streamGeneration = -1L;
    public long nextReadAt = -1L;
    public long samplesRead;
    public long sequence;
    public long dropped;
    public String lastDropReason = "";
    /** Follows the CW tones of this receiver's blocks and decodes each; CwBlock feeds it. */
    public final ToneTracker tracker = new ToneTracker();

    public CwReceiver(ReceiveLoop source, TypedLongSupplier clock, LocalCacheStore store) {
        this.source = source;
        this.clock = clock;
        this.store = store;
    }

    public synchronized void drop(String reason) {
        dropped++;
        lastDropReason = reason;
    }
}
