package unnamed;

import android.app.AlertDialog;
import android.view.View;

/**
 * Fits a styled dialog's width to the screen again whenever its window lays out with a new size,
 * as after a rotation or a split-screen change.
 */
public final class DialogResizer implements View.OnLayoutChangeListener {
    public final AppSupport styler;
    public final AlertDialog dialog;
    public final int maxWidthDp;

    public DialogResizer(AppSupport styler, AlertDialog dialog, int maxWidthDp) {
        this.styler = styler;
        this.dialog = dialog;
        this.maxWidthDp = maxWidthDp;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change of size calls for a new width; moves and plain relayouts do not.
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
            return;
        }
        if (dialog.isShowing()) {
            styler.resizeDialog(dialog, maxWidthDp);
        }
    }
}
