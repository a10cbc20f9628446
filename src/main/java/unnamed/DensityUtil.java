package unnamed;

import android.content.Context;

/**
 * dp to pixels at the display density of a context, rounded to nearest.
 */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static int toPx(Context context, int value) {
        return dp(context, value);
    }

    public static int dpToPx(Context context, int value) {
        return dp(context, value);
    }
}
