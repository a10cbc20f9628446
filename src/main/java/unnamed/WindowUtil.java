/*
 * Static helpers for windows and accessibility nodes. enableEdgeToEdge keeps the decor view's
 * existing UI flags, adds the layout-stable flag and stops the decor from fitting the system
 * windows; disableDecorFit does only the last step. setDecorFitsSystemWindows and
 * setStateDescription are platform methods added in API level 30.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class WindowUtil {
    @SuppressWarnings("deprecation")
    public static void enableEdgeToEdge(Window window) {
        View dv = window.getDecorView();
        // The OR adds the stable-layout flag without clearing flags already set on the decor view.
        dv.setSystemUiVisibility(dv.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setDecorFitsSystemWindows(false);
    }

    public static void disableDecorFit(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setNodeStateDescription(AccessibilityNodeInfo node, CharSequence stateDescription) {
        node.setStateDescription(stateDescription);
    }
}
