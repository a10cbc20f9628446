package unnamed;

import java.util.List;

/**
 * The messages of one decode pass: its mode (also read as ftMode and sequence), when its window
 * started (startedAt, startedMillis, time), where it came from, the decoded messages (messages,
 * decodes, spots) and the band it was heard on (origin, band; null when unknown).
 */
public final class DecodeBatch {
    public final FtMode mode;
    public final FtMode ftMode;
    public final FtMode sequence;
    public final long startedAt;
    public final long startedMillis;
    public final long time;
    public final String frequency;
    public final List messages;
    public final List decodes;
    public final List spots;
    public final Band origin;
    public final Band band;

    public DecodeBatch(FtMode mode, long startedAt, String frequency, List messages, Band origin) {
        this.mode = mode;
        this.ftMode = mode;
        this.sequence = mode;
        this.startedAt = startedAt;
        this.startedMillis = startedAt;
        this.time = startedAt;
        this.frequency = frequency;
        this.messages = messages;
        this.decodes = messages;
        this.spots = messages;
        this.origin = origin;
        this.band = origin;
    }
}
