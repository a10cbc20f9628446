/*
 * Passes a view's new size to a HeightFittingLayout after any layout pass that changes its width
 * or height. A move that keeps the size does not trigger it.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

public final class LayoutBoundsListener implements View.OnLayoutChangeListener {
    public final HeightFittingLayout callback;

    public LayoutBoundsListener(HeightFittingLayout callback) {
        this.callback = callback;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int w = right - left;
        boolean widthChanged = w != oldRight - oldLeft;
        boolean heightChanged = bottom - top != oldBottom - oldTop;
        if (widthChanged || heightChanged) {
            // The rect starts at 0,0 and has the new size. For example, bounds 10,20 to 110,70
            // give 0,0 to 100,50.
            Rect rect = new Rect(0, 0, w, bottom - top);
            callback.fitHeight(rect);
        }
    }
}
