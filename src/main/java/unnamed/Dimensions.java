package unnamed;

import android.content.Context;

/**
 * dp to pixels at the display density of a context, rounded to nearest.
 */
public final class Dimensions {
    private Dimensions() {
    }

    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
