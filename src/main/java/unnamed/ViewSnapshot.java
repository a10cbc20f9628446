package unnamed;

import android.view.View;

/**
 * A view's content description, clickability and focusability as they were before a compact
 * layout took them away; run() puts them back.
 */
public final class ViewSnapshot implements Runnable {
    public final View view;
    public final CharSequence contentDescription;
    public final boolean clickable;
    public final boolean focusable;
    public final boolean focusableInTouchMode;

    public ViewSnapshot(View view, CharSequence contentDescription, boolean clickable, boolean focusable, boolean focusableInTouchMode) {
        this.view = view;
        this.contentDescription = contentDescription;
        this.clickable = clickable;
        this.focusable = focusable;
        this.focusableInTouchMode = focusableInTouchMode;
    }

    @Override
    public final void run() {
        view.setContentDescription(contentDescription);
        view.setClickable(clickable);
        view.setFocusable(focusable);
        view.setFocusableInTouchMode(focusableInTouchMode);
    }
}
