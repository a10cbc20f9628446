package unnamed;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The screen the lists are laid out for: whether it is a large screen, its width in pixels, and a
 * key that changes whenever either of those or the orientation does, so cached rows built for
 * another layout are not reused.
 */
public final class ScreenState {
    // Android's threshold for tablet layouts.
    public static final int LARGE_SCREEN_DP = 600;

    public final ActivityBinding host;

    public ScreenState(ActivityBinding host) {
        this.host = host;
    }

    public boolean isLargeScreen() {
        Configuration configuration = host.activity.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= LARGE_SCREEN_DP;
    }

    public int getLayoutWidth() {
        DisplayMetrics metrics = host.activity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public String getStateKey() {
        Configuration configuration = host.activity.getResources().getConfiguration();
        return (isLargeScreen() ? "L" : "S") + configuration.orientation + ":" + getLayoutWidth();
    }
}
