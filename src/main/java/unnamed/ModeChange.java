package unnamed;

/**
 * The answer to a request to change the FT mode: whether it was accepted, what the change reset
 * (the audio slots, the QSO in progress), whether the slot state must be reset, the message for the
 * operator (empty for none) and a short name of the transition for the log.
 */
public final class ModeChange {
    public final boolean accepted;
    public final boolean resetSlots;
    public final boolean qsoSuspended;
    public final boolean audioSlotsReset;
    public final String message;
    public final String transition;

    public ModeChange(boolean accepted, boolean resetSlots, boolean qsoSuspended, boolean audioSlotsReset,
            String message, String transition) {
        this.accepted = accepted;
        this.resetSlots = resetSlots;
        this.qsoSuspended = qsoSuspended;
        this.audioSlotsReset = audioSlotsReset;
        this.message = message == null ? "" : message;
        this.transition = transition == null ? "" : transition;
    }
}
