package unnamed;

/**
 * One slot of WaterfallThread's ring: a block of transmit audio handed from the audio producer to
 * the waterfall consumer. It holds the producer's array itself, not a copy, until released.
 * discontinuity marks the first block after a gap, so the waterfall does not join the two.
 */
public final class WaterfallSegment {
    public short[] samples;
    public int offset;
    public int length;
    public int sampleRate;
    public boolean discontinuity;

    /** Drops the reference to the producer's samples once the block is consumed or abandoned. */
    public void release() {
        samples = null;
        offset = 0;
        length = 0;
        discontinuity = false;
    }
}
