/*
 * One-shot pre-draw hook for a ScrollView: on the next pre-draw it removes itself and runs the
 * action once. If the view detaches first, it removes both listeners without running the action.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public final class ScrollPreDrawListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
    public final ScrollView scrollView;

    /**
     * Replaced on each attach, since an observer taken earlier can stop being alive.
     */
    public ViewTreeObserver observer;
    public final SwitchTask action;

    public ScrollPreDrawListener(ScrollView scrollView, SwitchTask action) {
        this.scrollView = scrollView;
        this.observer = scrollView.getViewTreeObserver();
        this.action = action;
    }

    public final void detachListeners() {
        // A ViewTreeObserver that is no longer alive throws if it is used, so removal falls back
        // to the view's current observer.
        if (this.observer.isAlive()) {
            this.observer.removeOnPreDrawListener(this);
        } else {
            this.scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        this.scrollView.removeOnAttachStateChangeListener(this);
    }

    @Override
    public final boolean onPreDraw() {
        detachListeners();
        this.action.run();
        // Returning true lets the current draw go ahead.
        return true;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        this.observer = v.getViewTreeObserver();
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        detachListeners();
    }
}
