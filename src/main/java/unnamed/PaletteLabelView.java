/*
 * Builds the text views used as labels: a plain wrapping TextView, and a badge variant with
 * padding and a rounded, bordered background taken from a theme palette. Text sizes depend on the
 * device's smallest screen width, and dpToPx rounds each dp value to pixels and clamps it to at
 * least one.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PaletteLabelView extends LinearLayout {

    public PaletteLabelView(Context context) {
        super(context);
    }

    public static TextView createBadge(Context context, ThemeColors paletteColors, String text, int textColor,
                                        boolean compact) {
        // Screens at least 600dp wide get the larger text sizes
        boolean largeScreen = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        // Compact badges use 11sp, or 13sp on large screens; others use 12sp, or 14sp.
        int textSizeSp;
        if (compact) {
            textSizeSp = largeScreen ? 13 : 11;
        } else {
            textSizeSp = largeScreen ? 14 : 12;
        }
        TextView view = createTextView(context, text, textSizeSp, textColor, false);
        view.setPadding(dpToPx(context, 7), dpToPx(context, compact ? 3 : 5),
                dpToPx(context, 7), dpToPx(context, compact ? 3 : 5));

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A null palette is reported through throwIllegalMessage and, if that returns, the method
        // returns null and drops the view built above.
        if (paletteColors == null) {
            RemoteDataLoader.throwIllegalMessage("UI palette is required.");
            return null;
        }
        int bg = paletteColors.surfaceHover;
        int border = paletteColors.border;
        int radius = dpToPx(context, 8);

        GradientDrawable badge = new GradientDrawable();
        badge.setColor(bg);
        // The border width is the display density rounded, never below 1 px: density 2.75 gives 3
        // px and density 0.75 gives 1 px.
        badge.setStroke(Math.max(1, Math.round(metrics.density)), border);
        badge.setCornerRadius(radius);
        view.setBackground(badge);
        return view;
    }

    public final int scaleToPx(int dp) {
        return Math.max(1, Math.round(dp
                * getResources().getDisplayMetrics().density));
    }

    public static TextView createTextView(Context context, String value, float sizeSp,
                                           int textColor, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(textColor);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Text wraps onto several lines instead of scrolling or being cut with an ellipsis.
        view.setSingleLine(false);
        view.setHorizontallyScrolling(false);
        view.setEllipsize(null);
        view.setGravity(Gravity.START);
        return view;
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 8 dp at density 1.5 gives 12 px, and 0 dp still gives 1 px because of the
        // clamp.
        return Math.max(1, Math.round(dp
                * context.getResources().getDisplayMetrics().density));
    }

}
