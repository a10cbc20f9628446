package unnamed;

// Digital mode timing parameters; all durations in milliseconds.
public enum FtMode {
    /**
     * Fields in order: label, slot, tx min, tx max, index, symbol count, symbol length, slack cap,
     * timeout.
     */
    FT8("FT8", 15000L, 12850L, 13500L, 0, 79, 160L, 500L, 2000L),
    FT4("FT4", 7500L, 5700L, 6300L, 1, 105, 48L, 300L, 1000L),
    FT2("FT2", 3750L, 2600L, 2950L, 2, 105, 24L, 100L, 500L);

    public final String label;
    public final long slotMs;
    public final long txMinMs;
    public final long txMaxMs;
    public final int index;
    public final int symbolCount;
    public final long symbolMs;
    public final long maxSlackMs;
    public final long timeoutMs;

    // The same values under the names the decoder, the schedulers and the native calls read.
    /** The slot length. */
    public final long periodMs;
    public final long periodMillis;
    public final long slotMillis;
    public final long cycleLength;
    /** The protocol number the native decoder and encoder take. */
    public final int nativeId;
    /** Into the slot when the early decode runs (txMinMs) and when the decode decision is due (txMaxMs). */
    public final long earlyOffsetMs;
    public final long lateOffsetMs;
    public final long decodeDelayMs;
    /** The slack kept after the waveform. */
    public final long guardMs;

    private FtMode(String label, long slotMs, long txMinMs, long txMaxMs, int index, int symbolCount, long symbolMs, long maxSlackMs, long timeoutMs) {
        this.label = label;
        this.slotMs = slotMs;
        this.txMinMs = txMinMs;
        this.txMaxMs = txMaxMs;
        this.index = index;
        this.symbolCount = symbolCount;
        this.symbolMs = symbolMs;
        this.maxSlackMs = maxSlackMs;
        this.timeoutMs = timeoutMs;
        this.periodMs = slotMs;
        this.periodMillis = slotMs;
        this.slotMillis = slotMs;
        this.cycleLength = slotMs;
        this.nativeId = index;
        this.earlyOffsetMs = txMinMs;
        this.lateOffsetMs = txMaxMs;
        this.decodeDelayMs = txMaxMs;
        this.guardMs = maxSlackMs;
    }

    /** The waveform's air time: symbols times symbol length. FT8: 79 * 160 = 12640. */
    public final long frameMs() {
        return (long) symbolCount * symbolMs;
    }

    public final long txLengthMs() {
        return frameMs();
    }

    /** How far past the slot start a transmission may still begin (timeoutMs). */
    public final long maxStartOffsetMs() {
        return timeoutMs;
    }

    /** The radio mode a QSO in this mode is logged under. */
    public final RadioMode toRigMode() {
        return RadioMode.valueOf(name());
    }

    @Override
    public final String toString() {
        return this.label;
    }

    /**
     * Air time plus slack, capped at the slot. FT8: 79*160 = 12640, plus 500 slack = 13140. FT4:
     * 5040 + 300 = 5340. FT2: 2520 + 100 = 2620.
     */
    public final long getDurationMs() {
        long l = getSlackMs();
        return Math.min(this.slotMs, (long)this.symbolCount * this.symbolMs + l);
    }

    /**
     * The gap from a slot's start to the start of its audio: the lead-in slack, which the transmit
     * permit takes as the earliest start and the decoder as the nominal signal start (dt 0).
     */
    public final long slotGapMillis() {
        return getSlackMs();
    }

    public final long getSlackMs() {
        // The long cast keeps the product from overflowing int.
        long l = (long)this.symbolCount * this.symbolMs;
        // Clamped at zero so a slot shorter than the symbol time gives no slack instead of a
        // negative one. FT8 leaves 15000 - 12640 = 2360 ms, which the cap cuts to 500.
        long l2 = Math.max(0L, this.slotMs - l);
        return Math.min(this.maxSlackMs, l2);
    }
}
