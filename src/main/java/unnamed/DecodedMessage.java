package unnamed;

/**
 * One decoded message as the spot list and the queue see it: when and how it was heard, its text
 * and the station that sent it, and how the decoder found it (category, also read as tier). A
 * copy relabelled under another category keeps the received message in original.
 */
public final class DecodedMessage {
    public final long id;
    public final long timestamp;
    public final int snr;
    public final double deltaTime;
    public final int audioFrequency;
    /** The sending station's key, also read as note. */
    public final String senderKey;
    public final String note;
    public final String text;
    public final FtMode mode;
    public final String callsign;
    public final Band band;
    public final String locator;
    public final String region;
    public final FrameKind category;
    public final FrameKind tier;
    public final int slot;
    public final int priority;
    public final int flags;
    public final String source;
    public DecodedMessage original;

    /** Set in flags for a message kept out of the visible list. */
    public static final int FLAG_HIDDEN = 1;

    public DecodedMessage(long id, long timestamp, int snr, double deltaTime, int audioFrequency, String senderKey,
                          String text, FtMode mode, String callsign, Band band, String locator, String region,
                          FrameKind category, int slot, int priority, int flags, String source) {
        this.id = id;
        this.timestamp = timestamp;
        this.snr = snr;
        this.deltaTime = deltaTime;
        this.audioFrequency = audioFrequency;
        this.senderKey = senderKey;
        this.note = senderKey;
        this.text = text;
        this.mode = mode;
        this.callsign = callsign;
        this.band = band;
        this.locator = locator;
        this.region = region;
        this.category = category;
        this.tier = category;
        this.slot = slot;
        this.priority = priority;
        this.flags = flags;
        this.source = source;
    }

    public final boolean isHidden() {
        return (flags & FLAG_HIDDEN) != 0;
    }
}
