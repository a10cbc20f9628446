/*
 * Mixes two ARGB colors channel by channel, taking 86% from the source and 14% from the overlay
 * and truncating each result. For example, red 200 over red 100 gives 186.
 */
package unnamed;

import android.graphics.Color;

public abstract class ColorBlender {
    static {
        new ThreadLocal<>();
    }

    public static int blendColors(int source, int overlay) {
        final float ratio = 0.14f;
        final float inverseRatio = 1.0f - ratio;
        return Color.argb(
            (int) (Color.alpha(source) * inverseRatio + Color.alpha(overlay) * ratio),
            (int) (Color.red(source) * inverseRatio + Color.red(overlay) * ratio),
            (int) (Color.green(source) * inverseRatio + Color.green(overlay) * ratio),
            (int) (Color.blue(source) * inverseRatio + Color.blue(overlay) * ratio)
        );
    }
}
