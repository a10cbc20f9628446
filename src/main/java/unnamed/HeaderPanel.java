package unnamed;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;

/**
 * The header strip of the operating screen. relayout runs when the screen reflows, with the same
 * width rule as the root: below 400 dp the side padding is 4 dp, otherwise 8 dp.
 */
public class HeaderPanel {
    public final Activity activity;
    public final View view;

    public HeaderPanel(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void relayout() {
        int widthDp = Math.max(320, activity.getResources().getConfiguration().screenWidthDp);
        int horizontal = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp < 400 ? 4f : 8f,
                activity.getResources().getDisplayMetrics()));
        view.setPadding(horizontal, view.getPaddingTop(), horizontal, view.getPaddingBottom());
        view.requestLayout();
    }
}
