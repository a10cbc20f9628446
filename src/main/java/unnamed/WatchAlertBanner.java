package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The watch-alert banner over the activity's content: MainActivityBridge.showWatchAlert builds the
 * banner view and stores it here, and the banner's close button (or the next alert, or a pause)
 * takes it down again.
 */
public final class WatchAlertBanner implements Runnable {
    public final Activity activity;
    public final ThemeColors palette;
    /** The banner now shown, or null. */
    public View banner;

    public WatchAlertBanner(Activity activity, ThemeColors palette) {
        this.activity = activity;
        this.palette = palette;
    }

    public int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Removes the banner from its parent; does nothing when none is shown. */
    public void dismiss() {
        View shown = banner;
        banner = null;
        if (shown != null && shown.getParent() instanceof ViewGroup) {
            ((ViewGroup) shown.getParent()).removeView(shown);
        }
    }

    /** The close button's action. */
    @Override
    public void run() {
        dismiss();
    }
}
