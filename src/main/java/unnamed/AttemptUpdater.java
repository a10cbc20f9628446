/*
 * Builds the next ClientState: one more attempt, with the deadline and decode mode taken from this
 * updater.
 */
package unnamed;

import java.util.function.UnaryOperator;

public final class AttemptUpdater implements UnaryOperator {
    public final long deadline;
    public final DecodeAction mode;

    public AttemptUpdater(long deadline, DecodeAction mode) {
        this.deadline = deadline;
        this.mode = mode;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        ClientState clientState = (ClientState) obj;
        long attempts = clientState.attempts + 1;
        boolean paused = clientState.paused;
        long deadline = this.deadline;
        DecodeAction decodeAction = this.mode;
        // Paused stays set once it is set, and TIMED_IGNORE or a negative deadline also set it; a
        // deadline of -1 pauses even a running state.
        return new ClientState(attempts, deadline, decodeAction, paused || decodeAction == DecodeAction.TIMED_IGNORE || deadline < 0);
    }
}
