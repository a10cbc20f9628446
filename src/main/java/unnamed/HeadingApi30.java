package unnamed;

import android.view.View;

/**
 * The accessibility heading flag of a view, as the framework has it from API 28.
 */
public final class HeadingApi30 {
    private HeadingApi30() {
    }

    public static void setHeading(View view, boolean heading) {
        view.setAccessibilityHeading(heading);
    }

    public static boolean isHeading(View view) {
        return view.isAccessibilityHeading();
    }
}
