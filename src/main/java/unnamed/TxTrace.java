/*
 * Records one transmission's lease, source, mode, slot, outcome and timing stamps, taken from a
 * ReleaseToken and a SlotWindow, and renders them as two pipe-delimited log lines for a given
 * generation. The timing line uses uppercase keys, and the outcome line uses lowercase keys.
 */
package unnamed;

public final class TxTrace {
    public final long lease;
    public final Owner2 source;
    public final FtMode mode;
    public final long slot;
    public final int outcome;
    public final boolean ptt;
    public final boolean audio;
    public final boolean completed;
    public final long catRequest;
    public final long catReturn;
    public final long pttRequest;
    public final long pttReturn;
    public final long audioSubmitted;
    // The transmission was an auto-CQ call; the hunt statistics count those apart.
    public final boolean cq;

    /**
     * The lease id and source come from the token and the mode and slot from the slot window. cq
     * is true only when the source is AUTO_CQ.
     */
    public TxTrace(
            ReleaseToken token,
            SlotWindow slot,
            int outcome,
            boolean ptt,
            boolean audio,
            boolean completed,
            long catRequest,
            long catReturn,
            long pttRequest,
            long pttReturn,
            long audioSubmitted) {
        this.lease = token.id;
        this.source = token.kind;
        this.mode = slot.mode;
        this.slot = slot.slot;
        this.outcome = outcome;
        this.ptt = ptt;
        this.audio = audio;
        this.completed = completed;
        this.catRequest = catRequest;
        this.catReturn = catReturn;
        this.pttRequest = pttRequest;
        this.pttReturn = pttReturn;
        this.audioSubmitted = audioSubmitted;
        this.cq = token.kind == Owner2.AUTO_CQ;
    }

    /**
     * Any value at or below zero prints as "NA". For example, 0 gives "NA" and 1523 gives "1523".
     */
    public static String formatOrNa(long value) {
        return value > 0L ? Long.toString(value) : "NA";
    }

    /**
     * Each of the five timing stamps passes through formatOrNa, so unset stamps read NA rather
     * than 0.
     */
    public final String toTimingLine(long generation) {
        StringBuilder sb = new StringBuilder();
        sb.append("TX_TIMING|LEASE=").append(lease)
                .append("|MODE=").append(mode)
                .append("|SLOT=").append(slot);
        CodeUtils.appendLong(sb, "|GENERATION=", generation, "|CAT_REQUEST=");
        sb.append(formatOrNa(catRequest))
                .append("|CAT_RETURN=").append(formatOrNa(catReturn))
                .append("|PTT_REQUEST=").append(formatOrNa(pttRequest))
                .append("|PTT_RETURN=").append(formatOrNa(pttReturn))
                .append("|AUDIO_SUBMITTED=").append(formatOrNa(audioSubmitted));
        return sb.toString();
    }

    /**
     * The outcome code is printed through RadioUtil.reasonName, and ptt, audio and completed print
     * as true or false.
     */
    public final String toOutcomeLine(long generation) {
        StringBuilder sb = new StringBuilder();
        sb.append("TX_OUTCOME|lease=").append(lease)
                .append("|source=").append(source)
                .append("|mode=").append(mode)
                .append("|slot=").append(slot);
        CodeUtils.appendLong(sb, "|generation=", generation, "|outcome=");
        sb.append(RadioUtil.reasonName(outcome))
                .append("|ptt=").append(ptt)
                .append("|audio=").append(audio)
                .append("|completed=").append(completed);
        return sb.toString();
    }
}
