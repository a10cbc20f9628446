package unnamed;

import android.view.WindowInsets;

import java.util.Objects;

/**
 * Insets backed by the platform's WindowInsets, for levels without typed insets: the system
 * window insets stand for the status and navigation bars, the uncovered part of the root view for
 * the keyboard.
 */
public class InsetsImplWrapped extends InsetsImplBase {
    public final WindowInsets insets;
    /** A display cutout set in place of the platform's, compared by the cutout level's equals. */
    public DisplayCutoutHolder mDisplayCutoutCompat;

    public InsetsImplWrapped(WindowInsetsCompat host, WindowInsets insets) {
        super(host);
        this.insets = insets;
    }

    @Override
    public boolean isRound() {
        return insets.isRound();
    }

    @Override
    public boolean isConsumed() {
        return insets.isConsumed();
    }

    @Override
    public WindowInsetsCompat copyWithoutSystemWindowInsets() {
        return WindowInsetsCompat.toWindowInsetsCompat(insets.consumeSystemWindowInsets(), null);
    }

    @Override
    public PlatformInsets getSystemWindowInsets() {
        return PlatformInsets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    /**
     * The widest inset over the types asked for: status bars take the top of the system window
     * insets, navigation bars its other sides, the keyboard the uncovered bottom of the root view
     * and the gesture and tappable types their own values. A builder's value wins for its type.
     */
    @Override
    public PlatformInsets getInsets(int typeMask) {
        PlatformInsets overridden = overriddenFor(typeMask);
        int left = overridden.left, top = overridden.top, right = overridden.right, bottom = overridden.bottom;
        PlatformInsets system = getSystemWindowInsets();
        if ((typeMask & 1) != 0) {
            top = Math.max(top, system.top);
        }
        if ((typeMask & 2) != 0) {
            left = Math.max(left, system.left);
            right = Math.max(right, system.right);
            bottom = Math.max(bottom, system.bottom);
        }
        if ((typeMask & 8) != 0) {
            bottom = Math.max(bottom, rootViewVisibleInsets.bottom);
        }
        PlatformInsets[] typed = {
                (typeMask & 16) != 0 ? getSystemGestureInsets() : null,
                (typeMask & 32) != 0 ? getMandatorySystemGestureInsets() : null,
                (typeMask & 64) != 0 ? getTappableElementInsets() : null,
        };
        for (PlatformInsets value : typed) {
            if (value != null) {
                left = Math.max(left, value.left);
                top = Math.max(top, value.top);
                right = Math.max(right, value.right);
                bottom = Math.max(bottom, value.bottom);
            }
        }
        return PlatformInsets.of(left, top, right, bottom);
    }

    @Override
    public PlatformInsets getInsetsIgnoringVisibility(int typeMask) {
        return getInsets(typeMask);
    }

    /** Without typed insets a keyboard counts as shown while it covers part of the root view. */
    @Override
    public boolean isVisible(int typeMask) {
        if ((typeMask & 8) != 0 && rootViewVisibleInsets.bottom == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof InsetsImplWrapped
                && Objects.equals(insets, ((InsetsImplWrapped) o).insets);
    }

    @Override
    public int hashCode() {
        return insets == null ? 0 : insets.hashCode();
    }
}
