package unnamed;

import android.view.View;

/**
 * Receives a view's window insets as WindowInsetsCompat and returns what is left of them for the
 * view's children.
 */
public interface InsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
