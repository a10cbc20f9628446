/*
 * Wraps platform WindowInsets in the compat insets API: consumeDisplayCutout returns a new compat
 * wrapper around the same platform insets, and the bounding-rect queries convert compat type masks
 * to platform types before delegating.
 */
package unnamed;

import android.graphics.Rect;
import android.view.WindowInsets;

import java.util.List;

public final class DisplayCutoutInsets extends WindowInsetsCompatApi30 {
    public DisplayCutoutInsets(WindowInsetsCompat oldInsets, WindowInsets platformInsets) {
        super(oldInsets, platformInsets);
    }

    /**
     * Consuming the display cutout leaves these insets unchanged.
     */
    @Override
    public WindowInsetsCompat consumeDisplayCutout() {
        return WindowInsetsCompat.toWindowInsetsCompat(insets, null);
    }

    @Override
    public List<Rect> getBoundingRects(int type) {
        // The compat type mask is translated with InsetsTypes.toPlatformType first, because the
        // platform call takes platform type bits.
        return insets.getBoundingRects(InsetsTypes.toPlatformType(type));
    }

    @Override
    public List<Rect> getBoundingRectsIgnoringVisibility(int type) {
        return insets.getBoundingRectsIgnoringVisibility(InsetsTypes.toPlatformType(type));
    }
}
