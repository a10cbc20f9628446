package unnamed;

/**
 * The samples array is stored as given and not copied.
 */
public final class SampleBlock {
    public final long startTime;
    public final long endTime;
    public final short[] samples;
    public final int sampleRate;
    // The recorder's names: the block's monotonic start and end in nanoseconds, and the number
    // of valid frames, which is what the first constructor argument carries.
    public final long startNanos;
    public final long endNanos;
    public final int frameCount;

    public SampleBlock(int sampleRate, long startTime, long endTime, short[] samples) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.startNanos = startTime;
        this.endNanos = endTime;
        this.frameCount = sampleRate;
    }
}
