/*
 * Passes window insets to listeners kept in view tags, and installs an insets listener on a view
 * unless the view is marked for compat dispatch. Below API 30 the installed listener is also kept
 * as a tag.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import app.belleto.app.R;

public abstract class InsetsCompat {
    /**
     * Does nothing when no listener is stored under the animation-callback tag.
     */
    public static void dispatchApplyInsets(WindowInsets insets, View view) {
        View.OnApplyWindowInsetsListener animatedListener =
                (View.OnApplyWindowInsetsListener)
                        view.getTag(R.id.tag_window_insets_animation_callback);
        if (animatedListener != null) {
            animatedListener.onApplyWindowInsets(view, insets);
        }
    }

    public static void installInsetsListener(View view, InsetsListener callback) {
        InsetsApplier listener = null;
        if (callback != null) {
            listener = new InsetsApplier(view, callback);
        }
        // A null callback stores null here, which clears any earlier tag.
        if (Build.VERSION.SDK_INT < 30) {
            view.setTag(R.id.tag_on_apply_window_listener, listener);
        }
        // Views tagged for compat insets dispatch keep their current listener.
        if (view.getTag(R.id.tag_compat_insets_dispatch) != null) return;
        if (listener != null) {
            view.setOnApplyWindowInsetsListener(listener);
        } else {
            // With no callback, the listener under the animation-callback tag is reinstated, or
            // the listener is cleared when that tag is empty.
            view.setOnApplyWindowInsetsListener(
                    (View.OnApplyWindowInsetsListener)
                            view.getTag(R.id.tag_window_insets_animation_callback));
        }
    }
}
