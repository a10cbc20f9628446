package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Screen sizes in dp and small view helpers shared by the panels.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** dp to whole pixels at the context's display density, rounded to nearest. */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, int value) {
        return dp(context, value);
    }

    /** Takes a view out of its parent, so a rebuilt layout can add it again. */
    public static void detach(View view) {
        if (view == null) return;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /** The slot of a single-bit window inset type: 1 gives 0, 2 gives 1, up to 512 giving 9. */
    public static int indexOf(int type) {
        if (type <= 0 || type > 512 || Integer.bitCount(type) != 1) {
            throw new IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=" + type);
        }
        return Integer.numberOfTrailingZeros(type);
    }
}
