package app.belleto.app;

/**
 * Associates Android's hardware-backed microphone frame position with contiguity within one
 * recording session. A raw position that moves backwards starts a new epoch at the next
 * delivered frame.
 */
final class AudioTimestampFrameMapper {
    private boolean initialized;
    private long sessionOrigin;
    private long rawOrigin;
    private long lastRawFrame;

    /**
     * Equal raw positions keep the epoch. Example: anchored at session frame 96 000 from raw 5000,
     * raw 5480 maps to 96 480.
     */
    synchronized long map(long rawFrame, long deliveredSessionEndExclusive) {
        if (!initialized || rawFrame < lastRawFrame) {
            initialized = true;
            // Anchor the raw epoch at the next undelivered session frame.
            sessionOrigin = deliveredSessionEndExclusive;
            rawOrigin = rawFrame;
        }
        lastRawFrame = rawFrame;
        return sessionOrigin + (rawFrame - rawOrigin);
    }
}
