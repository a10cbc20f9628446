/*
 * Sets a view's padding to fixed base values plus the current window insets each time insets are
 * applied.
 */
package unnamed;

import android.view.View;

public final class PaddingInsetsListener implements InsetsListener {
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    public PaddingInsetsListener(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        PlatformInsets insetsCompat = insets.impl.getInsets(655);

        // The base padding is stored apart from the view, so repeated calls do not accumulate: a
        // base left of 16 with an inset of 24 gives 40 every time.
        view.setPadding(
            this.paddingLeft + insetsCompat.left,
            this.paddingTop + insetsCompat.top,
            this.paddingRight + insetsCompat.right,
            this.paddingBottom + insetsCompat.bottom
        );

        // Returns InsetsImplBase.EMPTY in place of the insets it received.
        return InsetsImplBase.EMPTY;
    }
}
