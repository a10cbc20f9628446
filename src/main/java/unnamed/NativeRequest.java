package unnamed;

import java.util.EnumMap;

/**
 * What the receive-window history knows of one slot: per kind of pass, the capture taken, the
 * decode outcome and any note, and the latest observation of the receive loop.
 */
public final class NativeRequest {
    public final long timestamp;
    public final FtMode mode;
    public final EnumMap<SlotKind, String> captures = new EnumMap<>(SlotKind.class);
    public final EnumMap<SlotKind, String> outcomes = new EnumMap<>(SlotKind.class);
    public final EnumMap<SlotKind, String> notes = new EnumMap<>(SlotKind.class);
    /** Blank until the receive loop reports on this window. */
    public String latestObservation = "";

    public NativeRequest(long timestamp, FtMode mode) {
        this.timestamp = timestamp;
        this.mode = mode;
    }
}
