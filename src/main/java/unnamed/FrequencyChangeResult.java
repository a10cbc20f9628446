package unnamed;

/**
 * The outcome of a mode or receive change: whether it was accepted, whether a new state was
 * entered, whether the current QSO was suspended (or the receive path prepared) and pending
 * transmits cleared (or queued), the message shown to the operator ("" for none) and the line
 * written to the log.
 */
public final class FrequencyChangeResult {
    public final boolean accepted;
    public final boolean entered;
    public final boolean suspended;
    public final boolean cleared;
    public final String message;
    public final String logLine;

    public FrequencyChangeResult(boolean accepted, boolean entered, boolean suspended, boolean cleared,
                                 String message, String logLine) {
        this.accepted = accepted;
        this.entered = entered;
        this.suspended = suspended;
        this.cleared = cleared;
        this.message = message;
        this.logLine = logLine;
    }
}
