/*
 * Adapts a CompletionSource to EventListener by passing each event and its code straight through,
 * with no filtering or state of its own.
 */
package unnamed;

import androidx.annotation.NonNull;

/** Forwards events to a wrapped {@link CompletionSource}. */
public final class DelegatingListener implements EventListener {
    public final CompletionSource listener;

    public DelegatingListener(@NonNull final CompletionSource listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onEvent(@NonNull final ListHead event, final int eventCode) {
        listener.onEvent(event, eventCode);
    }
}
