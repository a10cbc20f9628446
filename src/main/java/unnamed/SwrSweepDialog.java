package unnamed;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

/**
 * The operating screen's sizes, labels and button styles (views.sessionPanel): dp to pixels, a
 * label in the theme's colours and the themed widget styler the panels share.
 */
public final class SwrSweepDialog {
    public final Activity activity;
    public final ThemeColors theme;
    // Styles the screen's buttons and fields in the theme's colours.
    public final ThemedWidgetStyler styler;

    public SwrSweepDialog(Activity activity, ThemeColors theme) {
        this.activity = activity;
        this.theme = theme;
        this.styler = new ThemedWidgetStyler(theme, activity.getResources().getDisplayMetrics().density);
    }

    public void styleButton(Button button, int emphasis) {
        styler.styleButton(button, emphasis);
    }

    public int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics()));
    }

    public TextView createLabel(int sp, int color) {
        TextView label = new TextView(activity);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        label.setTextColor(color);
        return label;
    }
}
