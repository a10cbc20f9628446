package unnamed;

/**
 * How a sweep point's frequency reaches the radio. In mode 2 the tone is sent as audio at offset
 * Hz above the dial, so the dial is tuned offset Hz below the point (14074000 with offset 1500
 * tunes 14072500); in every other mode the dial is tuned to the point itself.
 */
public final class FrequencyPlan {
    public static final int DIRECT = 1;
    public static final int AUDIO_OFFSET = 2;

    public final int mode;
    public final long offset;

    public FrequencyPlan(int mode, long offset) {
        this.mode = mode;
        this.offset = offset;
    }

    public final long dialFrequencyFor(long frequency) {
        return mode == AUDIO_OFFSET ? frequency - offset : frequency;
    }
}
