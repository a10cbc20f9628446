package unnamed;

/**
 * What a receive window hands its response step: the call queue as it stood, the contact in
 * progress (null when none) and the decode statistics of the window.
 */
public final class UiStateHolder {
    public final CallQueue queue;
    public final ContactRecord contact;
    public final SignalStats stats;

    public UiStateHolder(CallQueue queue, ContactRecord contact, SignalStats stats) {
        if (queue == null || stats == null) {
            throw new IllegalArgumentException("Receive window state requires a queue and statistics.");
        }
        this.queue = queue;
        this.contact = contact;
        this.stats = stats;
    }
}
