package unnamed;

import android.view.View;

/**
 * The View calls that exist only from API 28; callers check the SDK level first, so this class is
 * never loaded on an older platform.
 */
public final class ViewApi28 {
    private ViewApi28() {
    }

    public static CharSequence getAccessibilityPaneTitle(View view) {
        return view.getAccessibilityPaneTitle();
    }
}
