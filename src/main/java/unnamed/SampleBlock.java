package unnamed;

/**
 * The samples array is stored as given and not copied.
 */
public final class SampleBlock {
    public final long startTime;
    public final long endTime;
    public final short[] samples;
    public final int sampleRate;

    public SampleBlock(int sampleRate, long startTime, long endTime, short[] samples) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.samples = samples;
        this.sampleRate = sampleRate;
    }
}
