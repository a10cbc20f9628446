/*
 * Answers window-inset queries on the newer platform level. It converts the compat type mask to
 * the platform's type, queries the wrapped WindowInsets directly and wraps any insets result in
 * PlatformInsets.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public class InsetsImpl30 extends InsetsImpl29 {
    public static final WindowInsetsCompat CONSUMED;

    static {
        // Wraps the platform's consumed insets with no view attached.
        CONSUMED = WindowInsetsCompat.toWindowInsetsCompat(WindowInsets.CONSUMED, null);
    }

    public InsetsImpl30(WindowInsetsCompat windowInsetsCompat, WindowInsets windowInsets) {
        super(windowInsetsCompat, windowInsets);
    }

    @Override
    public final void copyRootViewBounds(View view) {
    }

    @Override
    public PlatformInsets getInsets(int i) {
        // For the same mask, this returns insets that depend on visibility; the method below
        // ignores it.
        return PlatformInsets.ofInsets(this.insets.getInsets(InsetsTypes.toPlatformType(i)));
    }

    @Override
    public PlatformInsets getInsetsIgnoringVisibility(int i) {
        return PlatformInsets.ofInsets(this.insets.getInsetsIgnoringVisibility(InsetsTypes.toPlatformType(i)));
    }

    @Override
    public boolean isVisible(int i) {
        return this.insets.isVisible(InsetsTypes.toPlatformType(i));
    }
}
