package unnamed;

/**
 * One CW signal that ToneTracker follows: its id, the tone it was found on (centerFreq, where its
 * sample ring listens), the peak frequency last matched to it, and when that was. Every keyed or
 * quiet run goes both to the ring, which decodes from the samples, and to the slot's decoder,
 * which decodes from the run timing.
 */
public final class Track {
    /** The decoder starts at this speed and adapts to the dots it hears. */
    public static final int INITIAL_WPM = 20;

    public final int id;
    public final int centerFreq;
    public int frequency;
    public long lastSeen;
    public final SampleRing ring;
    public final Slot slot;

    /**
     * runFrom is the sample where the track's first run begins; origin is the tracker's first
     * sample, from which the ring counts.
     */
    public Track(int id, int frequency, long lastSeen, long runFrom, long origin) {
        this.id = id;
        this.centerFreq = frequency;
        this.frequency = frequency;
        this.lastSeen = lastSeen;
        this.ring = new SampleRing(frequency, runFrom, origin);
        this.slot = new Slot(new CwDecoder(INITIAL_WPM));
    }

    /** Records one run of length samples from start, keyed or quiet. */
    public void addRun(long start, long length, boolean keyed, long referenceTime) {
        ring.addRun(start, length, keyed, referenceTime);
        slot.decoder.feed(start, length, keyed);
    }

    /** Holds the timing decoder of a track. */
    public static final class Slot {
        public final CwDecoder decoder;

        public Slot(CwDecoder decoder) {
            this.decoder = decoder;
        }
    }
}
