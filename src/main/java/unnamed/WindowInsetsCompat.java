/*
 * Wraps platform WindowInsets in an implementation chosen by the running SDK level, and for
 * attached views also adds root insets and root view state. Equality and hashing delegate to that
 * implementation. toWindowInsets returns the wrapped platform object when there is one.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Field;
import java.util.Objects;

public final class WindowInsetsCompat {

    public final InsetsImplBase impl;

    public WindowInsetsCompat(WindowInsets insets) {
        // The checks run from the newest level down, so the first match wins: SDK 33 gets
        // InsetsImpl31, and anything below 28 gets WindowInsetsCompatApi29.
        if (Build.VERSION.SDK_INT >= 35) {
            impl = new DisplayCutoutInsets(this, insets);
        } else if (Build.VERSION.SDK_INT >= 34) {
            impl = new WindowInsetsCompatApi30(this, insets);
        } else if (Build.VERSION.SDK_INT >= 31) {
            impl = new InsetsImpl31(this, insets);
        } else if (Build.VERSION.SDK_INT >= 30) {
            impl = new InsetsImpl30(this, insets);
        } else if (Build.VERSION.SDK_INT >= 29) {
            impl = new InsetsImpl29(this, insets);
        } else if (Build.VERSION.SDK_INT >= 28) {
            impl = new CutoutWindowInsets(this, insets);
        } else {
            impl = new WindowInsetsCompatApi29(this, insets);
        }
    }

    public WindowInsetsCompat() {
        // Uses the base implementation, with no platform insets.
        impl = new InsetsImplBase(this);
    }

    public static WindowInsetsCompat IMPL;

    static {
        // Shared instance: the consumed form on SDK 30 and up, taken from different classes at 34
        // and up, and the empty base instance below 30.
        if (Build.VERSION.SDK_INT >= 34) {
            IMPL = WindowInsetsCompatApi30.CONSUMED;
        } else if (Build.VERSION.SDK_INT >= 30) {
            IMPL = InsetsImpl30.CONSUMED;
        } else {
            IMPL = InsetsImplBase.EMPTY;
        }
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets windowInsets, View host) {
        // A null windowInsets throws here; a null or detached host skips the root steps and
        // returns the plain wrapper.
        var result = new WindowInsetsCompat(Objects.requireNonNull(windowInsets));
        if (host != null && host.isAttachedToWindow()) {
            // Reading this field initializes ViewReflection.
            Field field = ViewReflection.declaredField;
            var rootInsets = RootInsetsHelper.getRootWindowInsets(host);
            var resultImpl = result.impl;
            resultImpl.setRootWindowInsets(rootInsets);
            View rootView = host.getRootView();
            resultImpl.copyRootViewBounds(rootView);
            resultImpl.captureRootView(rootView);
            resultImpl.refreshRootState();
            resultImpl.setSystemUiVisibility(host.getWindowSystemUiVisibility());
        }
        return result;
    }

    public WindowInsets toWindowInsets() {
        if (impl instanceof InsetsImplWrapped) {
            return ((InsetsImplWrapped) impl).insets;
        }
        // Any impl that is not InsetsImplWrapped gives null.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WindowInsetsCompat)) return false;
        var that = (WindowInsetsCompat) o;
        return Objects.equals(impl, that.impl);
    }

    @Override
    public int hashCode() {
        return impl == null ? 0 : impl.hashCode();
    }
}
