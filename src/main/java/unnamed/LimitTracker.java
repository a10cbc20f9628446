/*
 * Tracks the lifecycle state for one observer and forwards each event to its callback.
 */
package unnamed;

import androidx.annotation.NonNull;

/** Tracks an observer's lifecycle state and forwards events to it. */
public final class LimitTracker {
    public LifecycleState minimum;

    public PairCallback updater;

    public final void update(@NonNull final EventOwner source, @NonNull final LifecycleEvent event) {
        final LifecycleState targetState = event.targetState();
        final LifecycleState current = this.minimum;
        // While the callback runs, minimum holds the smaller of the current and target states by
        // compareTo. Afterwards it is set to the target.
        minimum = targetState.compareTo(current) < 0 ? targetState : current;
        updater.onResult(source, event);
        this.minimum = targetState;
    }
}
