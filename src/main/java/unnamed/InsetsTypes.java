package unnamed;

import android.os.Build;
import android.view.WindowInsets;

/**
 * Converts the compat inset type bits (status bars 1, navigation bars 2, caption bar 4, IME 8,
 * system gestures 16, mandatory system gestures 32, tappable element 64, display cutout 128,
 * window decor 256, system overlays 512) to the platform's WindowInsets.Type mask.
 */
public final class InsetsTypes {
    private InsetsTypes() {
    }

    public static int toPlatformType(int typeMask) {
        int result = 0;
        for (int type = 1; type <= 512; type <<= 1) {
            if ((typeMask & type) == 0) {
                continue;
            }
            switch (type) {
                case 1 -> result |= WindowInsets.Type.statusBars();
                case 2 -> result |= WindowInsets.Type.navigationBars();
                case 4 -> result |= WindowInsets.Type.captionBar();
                case 8 -> result |= WindowInsets.Type.ime();
                case 16 -> result |= WindowInsets.Type.systemGestures();
                case 32 -> result |= WindowInsets.Type.mandatorySystemGestures();
                case 64 -> result |= WindowInsets.Type.tappableElement();
                case 128 -> result |= WindowInsets.Type.displayCutout();
                // Window decor has no platform type of its own.
                case 256 -> { }
                case 512 -> {
                    if (Build.VERSION.SDK_INT >= 34) {
                        result |= WindowInsets.Type.systemOverlays();
                    }
                }
            }
        }
        return result;
    }
}
