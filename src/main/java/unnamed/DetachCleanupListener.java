/*
 * Cleans up a keyboard layout listener when the view leaves its window. On detach it removes the
 * global layout listener from the view's tree observer, runs the detach action, then unregisters
 * itself from the anchor so a later detach does not repeat the cleanup.
 */
package unnamed;

import android.view.View;

public final class DetachCleanupListener implements View.OnAttachStateChangeListener {
    public final View view;
    public final KeyboardLayoutListener listener;
    public final Runnable onDetach;
    public final View anchor;

    public DetachCleanupListener(View view, KeyboardLayoutListener listener, Runnable onDetach, View anchor) {
        this.view = view;
        this.listener = listener;
        this.onDetach = onDetach;
        this.anchor = anchor;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        onDetach.run();
        anchor.removeOnAttachStateChangeListener(this);
    }
}
