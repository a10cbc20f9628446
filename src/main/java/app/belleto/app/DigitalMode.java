/*
 * Holds the timing constants for the two slot-based digital modes and derives from them the
 * transmit waveform window and the decode deadlines within a slot. Every derived offset is
 * measured from the slot start and is clamped so it never goes past `slotMillis`.
 */
package app.belleto.app;

enum DigitalMode {
    /**
     * FT8 traced through the methods below: a 79 × 160 = 12,640 ms waveform starts at min(500,
     * 15,000 − 12,640) = 500 and ends at 13,140. A late start is still useful up to min(13,140,
     * 500 + 2,000) = 2,500.
     */
    FT8("FT8", 15_000L, 12_850L, 13_500L, 0, 79, 160L, 500L,
            2_000L),
    /**
     * FT4 traced the same way: 105 × 48 = 5,040 ms, start min(300, 2,460) = 300, end 5,340, useful
     * late start min(5,340, 1,300) = 1,300.
     */
    FT4("FT4", 7_500L, 5_700L, 6_300L, 1, 105, 48L,
            300L, 1_000L);

    final String label;
    final long slotMillis;
    final long earlyDecodeMillis;
    final long decodeDecisionMillis;
    final int protocol;
    /** Number of symbols in the transmitted waveform. */
    private final int txSymbolCount;
    /** One-symbol duration in milliseconds. */
    private final long txSymbolMillis;
    /** Start of the active waveform within the mode slot. */
    private final long txWaveformStartMillis;
    /** How far past the waveform start a late transmission may still begin. */
    private final long usefulLateSkipMillis;

    DigitalMode(String label, long slotMillis, long earlyDecodeMillis,
                long decodeDecisionMillis, int protocol, int txSymbolCount,
                long txSymbolMillis, long txWaveformStartMillis,
                long usefulLateSkipMillis) {
        this.label = label;
        this.slotMillis = slotMillis;
        this.earlyDecodeMillis = earlyDecodeMillis;
        this.decodeDecisionMillis = decodeDecisionMillis;
        this.protocol = protocol;
        this.txSymbolCount = txSymbolCount;
        this.txSymbolMillis = txSymbolMillis;
        this.txWaveformStartMillis = txWaveformStartMillis;
        this.usefulLateSkipMillis = usefulLateSkipMillis;
    }

    long txWaveformDurationMillis() {
        // Multiplying by the long symbol duration makes the product a long.
        return txSymbolCount * txSymbolMillis;
    }

    long txWaveformStartMillis() {
        // The configured start is pulled earlier when needed so that the whole waveform still fits
        // inside the slot.
        return Math.min(txWaveformStartMillis,
                Math.max(0L, slotMillis - txWaveformDurationMillis()));
    }

    long usefulLateTransmitStartMillis() {
        return Math.min(txWaveformEndMillis(),
                txWaveformStartMillis() + usefulLateSkipMillis);
    }

    long txWaveformEndMillis() {
        return Math.min(slotMillis,
                txWaveformStartMillis() + txWaveformDurationMillis());
    }

    long lateDecodeMillis() {
        // Adds 550 ms for FT4 (6,300 → 6,850) or 750 ms for FT8 (13,500 → 14,250), capped at the
        // slot length.
        return Math.min(slotMillis, decodeDecisionMillis
                + (this == FT4 ? 550L : 750L));
    }

    long receiveOnlyLateDecodeMillis() {
        // FT8 uses a fixed 14,700 ms when only receiving. FT4 uses the same deadline as
        // `lateDecodeMillis`.
        return this == FT8 ? 14_700L : lateDecodeMillis();
    }

    @Override
    public String toString() {
        return label;
    }
}
