package unnamed;

/**
 * What one decode window did to the receive workflow (the second value of DecodeContext.applyDecodes):
 * the tally of what was heard, why automatic replies are held back ("" when they are not), whether
 * the window may start a CQ reply, whether the workflow advanced, and the transmit opportunity it
 * opened, or null.
 */
public final class WorkflowUpdate {
    public final StationTally tally;
    public final String blockReason;
    public final boolean cqEligible;
    public final boolean advanced;
    public final LogEntry2 opportunity;

    public WorkflowUpdate(StationTally tally, String blockReason, boolean cqEligible, boolean advanced, LogEntry2 opportunity) {
        this.tally = tally;
        // No reason means nothing is held back; readers test isEmpty().
        this.blockReason = blockReason == null ? "" : blockReason;
        this.cqEligible = cqEligible;
        this.advanced = advanced;
        this.opportunity = opportunity;
    }
}
