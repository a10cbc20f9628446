/*
 * Wraps a platform DisplayCutout and forwards each query to it unchanged: the safe inset in pixels
 * on each of the four edges, and the rectangles the cutout covers.
 */
package unnamed;

import android.graphics.Rect;
import android.view.DisplayCutout;

import java.util.List;

/**
 * The display cutout of a window's insets: the safe insets around it and the rectangles it covers.
 */
public final class DisplayCutoutHolder {
    /**
     * Must not be null, since every getter, equals and hashCode call straight into it.
     */
    public final DisplayCutout cutout;

    public DisplayCutoutHolder(DisplayCutout cutout) {
        this.cutout = cutout;
    }

    public final int getSafeInsetTop() {
        return cutout.getSafeInsetTop();
    }

    public final int getSafeInsetBottom() {
        return cutout.getSafeInsetBottom();
    }

    public final int getSafeInsetLeft() {
        return cutout.getSafeInsetLeft();
    }

    public final int getSafeInsetRight() {
        return cutout.getSafeInsetRight();
    }

    public final List<Rect> getBoundingRects() {
        return cutout.getBoundingRects();
    }

    /**
     * Two holders are equal when their cutouts are equal, and hashCode uses the same cutout so
     * equal holders hash alike.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof DisplayCutoutHolder && cutout.equals(((DisplayCutoutHolder) other).cutout);
    }

    @Override
    public int hashCode() {
        return cutout.hashCode();
    }
}
