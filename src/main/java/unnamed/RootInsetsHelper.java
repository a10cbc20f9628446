package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Reads the insets of the window a view is attached to, wrapped as WindowInsetsCompat. */
public final class RootInsetsHelper {
    private RootInsetsHelper() {
    }

    /**
     * Null while the view is detached or the window has no insets yet. The result is its own root
     * insets and carries the root view's bounds.
     */
    public static WindowInsetsCompat getRootWindowInsets(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        if (insets == null) {
            return null;
        }
        // No host is passed here: with one, the wrapper would ask for the root insets again.
        WindowInsetsCompat root = WindowInsetsCompat.toWindowInsetsCompat(insets, null);
        root.impl.setRootWindowInsets(root);
        root.impl.copyRootViewBounds(view.getRootView());
        return root;
    }
}
