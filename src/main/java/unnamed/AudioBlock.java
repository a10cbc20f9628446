package unnamed;

/**
 * One block of samples read from a capture route, with how many samples the route dropped while
 * it was being read. Only a block with no drops is gap-free.
 */
public final class AudioBlock {
    public final short[] samples;
    public final long sampleCount;
    public final long droppedSamples;

    public AudioBlock(short[] samples, long droppedSamples) {
        this.samples = samples;
        this.sampleCount = samples.length;
        this.droppedSamples = Math.max(0L, droppedSamples);
    }
}
