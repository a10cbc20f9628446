package unnamed;

/**
 * The last analysis of decoded time offsets, as stored: when it was recorded (UTC, elapsed
 * realtime, boot count), whether it produced an estimate (present) and whether that was accepted,
 * the correction and the median offset it found, how many stations and receive periods it used,
 * their dispersion (-1 when unknown) and why it was not accepted ("" when it was).
 */
public final class DecodeAlignmentRecord {
    public final long recordedUtcMillis;
    public final long recordedElapsedNanos;
    public final int recordedBootCount;
    public final boolean present;
    public final boolean accepted;
    public final int correctionMillis;
    public final int medianOffsetMillis;
    public final int stationCount;
    public final int windowCount;
    public final int dispersionMillis;
    public final String reason;

    public DecodeAlignmentRecord(long recordedUtcMillis, long recordedElapsedNanos, int recordedBootCount,
                                 boolean present, boolean accepted, int correctionMillis, int medianOffsetMillis,
                                 int stationCount, int windowCount, int dispersionMillis, String reason) {
        this.recordedUtcMillis = recordedUtcMillis;
        this.recordedElapsedNanos = recordedElapsedNanos;
        this.recordedBootCount = recordedBootCount;
        this.present = present;
        this.accepted = accepted;
        this.correctionMillis = correctionMillis;
        this.medianOffsetMillis = medianOffsetMillis;
        this.stationCount = stationCount;
        this.windowCount = windowCount;
        this.dispersionMillis = dispersionMillis;
        this.reason = reason == null ? "" : reason;
    }
}
