/*
 * Answers insets queries from the wrapped platform WindowInsets: each method converts the compat
 * type mask through InsetsTypes before asking the platform, and wraps returned Insets in
 * PlatformInsets; CONSUMED wraps the platform's consumed insets.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsCompatApi30 extends InsetsImpl31 {

    public static final WindowInsetsCompat CONSUMED =
            WindowInsetsCompat.toWindowInsetsCompat(WindowInsets.CONSUMED, null);

    public WindowInsetsCompatApi30(WindowInsetsCompat host, WindowInsets insets) {
        super(host, insets);
    }

    @Override
    public PlatformInsets getInsetsIgnoringVisibility(int typeMask) {
        // Unlike getInsets, this reports the area the types would take even while they are hidden.
        return PlatformInsets.ofInsets(
                insets.getInsetsIgnoringVisibility(InsetsTypes.toPlatformType(typeMask)));
    }

    @Override
    public PlatformInsets getInsets(int typeMask) {
        return PlatformInsets.ofInsets(insets.getInsets(InsetsTypes.toPlatformType(typeMask)));
    }

    @Override
    public boolean isVisible(int typeMask) {
        return insets.isVisible(InsetsTypes.toPlatformType(typeMask));
    }
}
