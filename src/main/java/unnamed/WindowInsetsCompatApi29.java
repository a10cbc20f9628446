/*
 * Wraps platform WindowInsets for the compat layer. It derives stable insets lazily and delegates
 * the consumed state and the copies to the platform object. Each copy method consumes one kind of
 * inset on the platform side and wraps the result with no view.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsCompatApi29 extends InsetsImplWrapped {
    public PlatformInsets stableInsets;

    public WindowInsetsCompatApi29(WindowInsetsCompat windowInsetsCompat, WindowInsets windowInsets) {
        super(windowInsetsCompat, windowInsets);
        this.stableInsets = null;
    }

    @Override
    public WindowInsetsCompat copyWithoutStableInsets() {
        return WindowInsetsCompat.toWindowInsetsCompat(this.insets.consumeStableInsets(), null);
    }

    @Override
    public WindowInsetsCompat copyWithoutSystemWindowInsets() {
        return WindowInsetsCompat.toWindowInsetsCompat(this.insets.consumeSystemWindowInsets(), null);
    }

    @Override
    public final PlatformInsets getStableInsets() {
        // Computed from the four platform stable insets on the first read, then cached.
        // setStableInsets replaces the cached value, and setting it to null makes the next read
        // compute it again.
        if (this.stableInsets == null) {
            WindowInsets windowInsets = this.insets;
            this.stableInsets = PlatformInsets.of(windowInsets.getStableInsetLeft(), windowInsets.getStableInsetTop(), windowInsets.getStableInsetRight(), windowInsets.getStableInsetBottom());
        }
        return this.stableInsets;
    }

    @Override
    public boolean isConsumed() {
        return this.insets.isConsumed();
    }

    @Override
    public void setStableInsets(PlatformInsets platformInsets) {
        this.stableInsets = platformInsets;
    }
}
