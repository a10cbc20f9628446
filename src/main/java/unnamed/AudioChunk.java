/*
 * Holds one block of short samples with its timestamp and a clipped flag; the array reference is
 * kept as passed.
 */
package unnamed;

public final class AudioChunk
{
    public final short[] samples;
    public final long timestamp;
    public final boolean clipped;

    public AudioChunk(final short[] samples, final long timestamp, final boolean clipped)
    {
        this.samples = samples;
        this.timestamp = timestamp;
        this.clipped = clipped;
    }
}
