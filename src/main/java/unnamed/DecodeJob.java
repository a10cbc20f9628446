package unnamed;

/**
 * One captured receive window handed to the decoder: the mode, when the window starts, its audio,
 * which pass of the slot it is, whether the slot was reserved for a transmit reply, and the decode
 * settings current at capture. The receive host fills in the recovery state, band, queue generation
 * and admission time afterwards; whatever rebuilds a job must carry those over.
 */
public final class DecodeJob {
    public final FtMode mode;
    public final long windowStart;
    public final AudioSample samples;
    public final SlotKind stage;
    public final boolean reservedSlot;
    public final PortSettings settings;
    public final DecoderOptions searchConfig;

    // The same values under the names the decoder, the window history and the statistics read.
    public final FtMode source;
    public final long receiveStartMs;
    public final long slotStart;
    public final long startedAt;
    public final long timestamp;
    public final AudioSample audio;
    public final AudioSample captures;
    public final AudioSample sample;
    public final SlotKind slotKind;
    public final SlotKind format;
    public final SlotKind window;
    public final DecoderOptions config;
    public final DecoderOptions options;

    /** Queue order among jobs of the same pass: earlier windows first. */
    public final long priority;
    /**
     * The station queue's cycle (QsoQueueManager.cycleCounter) the window was captured in, as the
     * decode admission compares it; -1 while unknown, which skips that check.
     */
    public long cycleId = -1L;

    public PostTxRecovery recovery;
    public Band band;
    public long generation;
    public long admittedAt;

    public DecodeJob(FtMode mode, long windowStart, AudioSample samples, SlotKind stage, boolean reservedSlot,
                     PortSettings settings, DecoderOptions searchConfig) {
        this.mode = mode;
        this.windowStart = windowStart;
        this.samples = samples;
        this.stage = stage;
        this.reservedSlot = reservedSlot;
        this.settings = settings;
        this.searchConfig = searchConfig;
        this.source = mode;
        this.receiveStartMs = windowStart;
        this.slotStart = windowStart;
        this.startedAt = windowStart;
        this.timestamp = windowStart;
        this.audio = samples;
        this.captures = samples;
        this.sample = samples;
        this.slotKind = stage;
        this.format = stage;
        this.window = stage;
        this.config = searchConfig;
        this.options = searchConfig;
        this.priority = windowStart;
    }

}
