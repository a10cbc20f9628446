/*
 * Delegates to Android's Color.rgb, which packs channels as 0xFFRRGGBB.
 */
package unnamed;

import android.graphics.Color;

/** Opaque colours from 0..255 channels. */
public final class ColorMath {
    public static int rgb(int red, int green, int blue) {
        return Color.rgb(red, green, blue);
    }
}
