/*
 * Immutable value holding four edge insets, built from four ints through of or from
 * android.graphics.Insets through ofInsets. Both factories return the shared EMPTY instance for
 * all-zero edges, while the constructor always makes a new object. equals and hashCode compare by
 * value, so objects from either route compare equal.
 */
package unnamed;

import android.graphics.Insets;

public final class PlatformInsets {

    public final int left;

    public final int top;

    public final int right;

    public final int bottom;

    /**
     * Returned by of for (0, 0, 0, 0), so all-zero results from the factories share this one
     * instance.
     */
    public static final PlatformInsets EMPTY = new PlatformInsets(0, 0, 0, 0);

    public PlatformInsets(final int left, final int top,
                          final int right, final int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static PlatformInsets of(final int left, final int top,
                                    final int right, final int bottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0)
            return EMPTY;
        return new PlatformInsets(left, top, right, bottom);
    }

    public static PlatformInsets ofInsets(final Insets insets) {
        return of(insets.left, insets.top, insets.right, insets.bottom);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PlatformInsets that = (PlatformInsets) o;
        if (this.bottom != that.bottom) return false;
        if (this.left != that.left) return false;
        if (this.right != that.right) return false;
        return this.top == that.top;
    }

    /**
     * Folds the edges in left, top, right, bottom order with multiplier 31. For (1, 2, 3, 4) the
     * running value goes 1, 33, 1026, 31810.
     */
    @Override
    public int hashCode() {
        int result = this.left;
        result = 31 * result + this.top;
        result = 31 * result + this.right;
        result = 31 * result + this.bottom;
        return result;
    }

    @Override
    public String toString() {
        return "Insets{"
                + "left=" + this.left
                + ", top=" + this.top
                + ", right=" + this.right
                + ", bottom=" + this.bottom
                + "}";
    }
}
