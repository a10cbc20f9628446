package unnamed;

/**
 * What one decode pass of a receive window means for the QSO under way (LogbookRepository
 * .buildDecision): the pass and the window's FCC match id, the partner's call, the partner's decode
 * in the window (null when it was not heard), how many decodes the window held, and whether the
 * answer can be acted on now: a reply was heard and the pass is final, or the window is complete.
 */
public final class DecodeDecision {
    public final SlotKind stage;
    public final String matchId;
    public final String partner;
    public final Candidate reply;
    public final int decodeCount;
    public final boolean complete;
    public final boolean actNow;

    public DecodeDecision(SlotKind stage, String matchId, String partner, Candidate reply, int decodeCount,
            boolean complete) {
        this.stage = stage;
        this.matchId = matchId == null ? "" : matchId;
        this.partner = partner == null ? "" : partner;
        this.reply = reply;
        this.decodeCount = decodeCount;
        this.complete = complete;
        // An early pass sees a slot still filling: its reply waits for the final pass unless the
        // window is already complete.
        this.actNow = reply != null && (complete || stage != SlotKind.EARLY);
    }
}
