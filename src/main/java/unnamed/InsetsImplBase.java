package unnamed;

import android.graphics.Rect;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The insets behaviour of a WindowInsetsCompat with no platform insets behind it: every side is
 * zero, every type counts as visible and nothing is consumed. The platform levels extend it. What
 * a builder or the attached view supplies (overridden insets and rects, stable insets, the root
 * insets, the root view and its UI visibility) is kept here for all levels.
 */
public class InsetsImplBase {
    /** Insets with nothing in them, shared by SDK levels that have no consumed platform value. */
    public static final WindowInsetsCompat EMPTY = new WindowInsetsCompat();

    public final WindowInsetsCompat host;
    public PlatformInsets[] overriddenInsets;
    public PlatformInsets stableOverride;
    public Rect[][] overriddenBoundingRects;
    public Rect[][] overriddenBoundingRectsIgnoringVisibility;
    public WindowInsetsCompat rootWindowInsets;
    public View rootView;
    public PlatformInsets rootViewVisibleInsets = PlatformInsets.EMPTY;
    public int systemUiVisibility;

    public InsetsImplBase(WindowInsetsCompat host) {
        this.host = host;
    }

    public boolean isRound() {
        return false;
    }

    public boolean isConsumed() {
        return false;
    }

    public WindowInsetsCompat copyWithoutSystemWindowInsets() {
        return host;
    }

    public WindowInsetsCompat copyWithoutStableInsets() {
        return host;
    }

    public WindowInsetsCompat consumeDisplayCutout() {
        return host;
    }

    public DisplayCutoutHolder getDisplayCutout() {
        return null;
    }

    public PlatformInsets getSystemWindowInsets() {
        return PlatformInsets.EMPTY;
    }

    /** A stable value set by a builder wins; without one there are no stable insets. */
    public PlatformInsets getStableInsets() {
        return stableOverride == null ? PlatformInsets.EMPTY : stableOverride;
    }

    public PlatformInsets getSystemGestureInsets() {
        return getSystemWindowInsets();
    }

    public PlatformInsets getMandatorySystemGestureInsets() {
        return getSystemWindowInsets();
    }

    public PlatformInsets getTappableElementInsets() {
        return getSystemWindowInsets();
    }

    /** The insets of the types in typeMask; a builder's value for a type is used when set. */
    public PlatformInsets getInsets(int typeMask) {
        return overriddenFor(typeMask);
    }

    public PlatformInsets getInsetsIgnoringVisibility(int typeMask) {
        return overriddenFor(typeMask);
    }

    public boolean isVisible(int typeMask) {
        return true;
    }

    /** The widest of the overridden insets of every type in typeMask, or zero without any. */
    public final PlatformInsets overriddenFor(int typeMask) {
        PlatformInsets[] values = overriddenInsets;
        if (values == null) {
            return PlatformInsets.EMPTY;
        }
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int type = 1; type <= 512; type <<= 1) {
            if ((typeMask & type) == 0) {
                continue;
            }
            int index = DisplayUtils.indexOf(type);
            PlatformInsets value = index < values.length ? values[index] : null;
            if (value != null) {
                left = Math.max(left, value.left);
                top = Math.max(top, value.top);
                right = Math.max(right, value.right);
                bottom = Math.max(bottom, value.bottom);
            }
        }
        return PlatformInsets.of(left, top, right, bottom);
    }

    /** The platform bounding rects of a type; a level without them has none. */
    public List<Rect> getBoundingRects(int type) {
        return Collections.emptyList();
    }

    public List<Rect> getBoundingRectsIgnoringVisibility(int type) {
        return Collections.emptyList();
    }

    /** The bounding rects of one type, as a builder set them or else as the platform reports. */
    public final List<Rect> rectsFor(int type) {
        Rect[] rects = overriddenBoundingRects == null ? null : overriddenBoundingRects[DisplayUtils.indexOf(type)];
        return rects != null ? Arrays.asList(rects) : getBoundingRects(type);
    }

    public final List<Rect> rectsIgnoringVisibility(int type) {
        Rect[] rects = overriddenBoundingRectsIgnoringVisibility == null ? null
                : overriddenBoundingRectsIgnoringVisibility[DisplayUtils.indexOf(type)];
        return rects != null ? Arrays.asList(rects) : getBoundingRectsIgnoringVisibility(type);
    }

    public void setOverriddenInsets(PlatformInsets[] insetsTypeMask) {
        this.overriddenInsets = insetsTypeMask;
    }

    public void setStableInsets(PlatformInsets stableInsets) {
        this.stableOverride = stableInsets;
    }

    public void setOverriddenBoundingRects(Rect[][] rects) {
        this.overriddenBoundingRects = rects;
    }

    public void setOverriddenBoundingRectsIgnoringVisibility(Rect[][] rects) {
        this.overriddenBoundingRectsIgnoringVisibility = rects;
    }

    public void setRootWindowInsets(WindowInsetsCompat rootWindowInsets) {
        this.rootWindowInsets = rootWindowInsets;
    }

    public void captureRootView(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Reads the part of the root view that the window's visible frame leaves uncovered, which is
     * where a soft keyboard sits on levels without IME insets.
     */
    public void copyRootViewBounds(View rootView) {
        if (rootView == null) {
            rootViewVisibleInsets = PlatformInsets.EMPTY;
            return;
        }
        Rect frame = new Rect();
        rootView.getWindowVisibleDisplayFrame(frame);
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        int bottom = location[1] + rootView.getHeight() - frame.bottom;
        rootViewVisibleInsets = PlatformInsets.of(0, 0, 0, Math.max(0, bottom));
    }

    /** Forgets a root view that has since been detached, so a stale view is not kept alive. */
    public void refreshRootState() {
        if (rootView != null && !rootView.isAttachedToWindow()) {
            rootView = null;
        }
    }

    public void setSystemUiVisibility(int systemUiVisibility) {
        this.systemUiVisibility = systemUiVisibility;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InsetsImplBase)) return false;
        InsetsImplBase other = (InsetsImplBase) o;
        return isRound() == other.isRound()
                && isConsumed() == other.isConsumed()
                && Objects.equals(getSystemWindowInsets(), other.getSystemWindowInsets())
                && Objects.equals(getStableInsets(), other.getStableInsets())
                && Objects.equals(getDisplayCutout(), other.getDisplayCutout());
    }

    @Override
    public int hashCode() {
        return Objects.hash(isRound(), isConsumed(), getSystemWindowInsets(), getStableInsets(), getDisplayCutout());
    }
}
