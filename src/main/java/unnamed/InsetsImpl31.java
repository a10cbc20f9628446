package unnamed;

import android.view.WindowInsets;

/**
 * Insets for API 31 to 33. Typed insets, visibility and bounds all come from the platform as at
 * API 30; the level stands apart so the API 34 implementation can replace its consumed value.
 */
public class InsetsImpl31 extends InsetsImpl30 {
    public InsetsImpl31(WindowInsetsCompat host, WindowInsets insets) {
        super(host, insets);
    }
}
