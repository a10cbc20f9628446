/*
 * On each global layout, reads the visible display frame and the anchor's screen position into
 * caller-supplied objects that are reused on every call. It clips the frame to the anchor's bounds
 * and resizes the window only when the clipped height differs.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

/**
 * Global-layout callback that sets the window's height to the visible display frame clipped to
 * the anchor view's screen area.
 */
public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View anchor;
    public final Rect visibleFrame;
    public final int[] anchorLocation;
    public final Window window;

    public KeyboardLayoutListener(
            View anchor,
            Rect visibleFrame,
            int[] anchorLocation,
            Window window
    ) {
        this.anchor = anchor;
        this.visibleFrame = visibleFrame;
        this.anchorLocation = anchorLocation;
        this.window = window;
    }

    @Override
    public void onGlobalLayout() {
        anchor.getWindowVisibleDisplayFrame(visibleFrame);
        anchor.getLocationOnScreen(anchorLocation);
        // intersect clips visibleFrame in place. If the anchor lies entirely outside the visible
        // frame, the window is left unchanged.
        if (!visibleFrame.intersect(
                anchorLocation[0],
                anchorLocation[1],
                anchorLocation[0] + anchor.getWidth(),
                anchorLocation[1] + anchor.getHeight()
        )) {
            return;
        }
        // A zero height or an unchanged height is skipped, so setLayout is not called on every
        // layout pass. The width is set to WRAP_CONTENT.
        if (visibleFrame.height() > 0
                && window.getAttributes().height != visibleFrame.height()) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, visibleFrame.height());
        }
    }
}
