/*
 * Attach-state listener whose behaviour depends on kind. Kind 1 refreshes a ClockAuthorityPanel
 * when the panel's own layout attaches. Kind 0 closes an AudioLevelMeter on detach, and any other
 * kind besides 1 closes an InputLocker on detach. The owner must match the type its kind expects,
 * or the cast throws.
 */
package unnamed;

import android.view.View;

public final class ViewAttachListener implements View.OnAttachStateChangeListener {

    public final int kind;
    public final Object owner;

    public ViewAttachListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    private void onViewAttached(View child) {
    }

    private void onViewDetached(View child) {
    }

    private void onViewUpdated(View child) {
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        switch (this.kind) {
            case 0: {
                break;
            }
            case 1: {
                // Only refresh when the attached view is the panel's own layout.
                ClockAuthorityPanel panel = (ClockAuthorityPanel) this.owner;
                if (panel.attachedLayout == v) {
                    panel.refreshIfVisible();
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View child) {
        // The owner is cast only inside the branch that uses it, so kind 1 never casts on detach.
        Object obj = this.owner;
        switch (this.kind) {
            case 0: {
                ((AudioLevelMeter) obj).close();
                return;
            }
            case 1: {
                break;
            }
            default: {
                ((InputLocker) obj).close();
                return;
            }
        }
    }
}
