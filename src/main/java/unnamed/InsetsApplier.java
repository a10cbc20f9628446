/*
 * Window-insets listener that converts incoming insets to WindowInsetsCompat, passes them to a
 * padding callback, and returns the callback's result. Below API 30 it first dispatches the raw
 * insets to the stored view. If the converted insets equal the last ones seen, it only reapplies
 * the callback. Otherwise it records them as lastInsets and calls requestApplyInsets. From API 30
 * it records the insets and returns the callback's result directly.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Field;

public final class InsetsApplier implements View.OnApplyWindowInsetsListener {
    public final View view;
    public final InsetsListener insetsCallback;
    public WindowInsetsCompat lastInsets;

    public InsetsApplier(View view, InsetsListener insetsCallback) {
        this.view = view;
        this.insetsCallback = insetsCallback;
        this.lastInsets = null;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets rootInsets) {
        WindowInsetsCompat insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(rootInsets, view);
        int sdk = Build.VERSION.SDK_INT;
        InsetsListener insetsCallback = this.insetsCallback;
        if (sdk < 30) {
            InsetsCompat.dispatchApplyInsets(rootInsets, this.view);
            if (insetsCompat.equals(this.lastInsets)) {
                return ((PaddingInsetsListener) insetsCallback).onApplyWindowInsets(view, insetsCompat).toWindowInsets();
            }
        }
        this.lastInsets = insetsCompat;
        WindowInsetsCompat applied = ((PaddingInsetsListener) insetsCallback).onApplyWindowInsets(view, insetsCompat);
        if (sdk >= 30) {
            return applied.toWindowInsets();
        }
        Field field = ViewCompatHelper.reflectedField;
        // Runs only below API 30, and only when the insets differ from the last ones. The next
        // pass with unchanged insets takes the early return above, so this request is not
        // repeated.
        view.requestApplyInsets();
        return applied.toWindowInsets();
    }
}
