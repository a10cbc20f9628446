package unnamed;

import android.view.View;

/**
 * The accessibility delegate getter that API 29 added to View; older releases reach the field
 * by reflection instead.
 */
public final class DelegateApi29 {
    private DelegateApi29() {
    }

    public static View.AccessibilityDelegate getDelegate(View view) {
        return view.getAccessibilityDelegate();
    }
}
