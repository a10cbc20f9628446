/*
 * An API 29 insets wrapper that answers display-cutout queries from the wrapped platform
 * WindowInsets. consumeDisplayCutout wraps the platform copy that has the cutout consumed.
 * getDisplayCutout wraps the current cutout, or returns null when the display has none. Two
 * instances are equal when their wrapped insets, cutout holder and stable insets fields all match.
 */
package unnamed;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.Objects;

public class CutoutWindowInsets extends WindowInsetsCompatApi29 {

    public CutoutWindowInsets(WindowInsetsCompat windowInsetsHolder,
          WindowInsets insets) {
        super(windowInsetsHolder, insets);
    }

    @Override
    public WindowInsetsCompat consumeDisplayCutout() {
        return WindowInsetsCompat.toWindowInsetsCompat(insets.consumeDisplayCutout(), null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CutoutWindowInsets)) return false;
        CutoutWindowInsets other = (CutoutWindowInsets) o;
        return Objects.equals(insets, other.insets)
              && Objects.equals(mDisplayCutoutCompat, other.mDisplayCutoutCompat)
              && Objects.equals(stableInsets, other.stableInsets);
    }

    @Override
    public DisplayCutoutHolder getDisplayCutout() {
        DisplayCutout displayCutout = insets.getDisplayCutout();
        // Returns null when there is no cutout, so callers must handle its absence.
        return displayCutout == null ? null : new DisplayCutoutHolder(displayCutout);
    }

    @Override
    public int hashCode() {
        // This uses only insets, which equals also requires to match, so equal objects always
        // have equal hashes.
        return insets.hashCode();
    }
}
