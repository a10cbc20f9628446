/*
 * Reads the display density and six theme colours once, into final fields. dp scales sizes by that
 * density, and background builds a rounded GradientDrawable from it. styleInput combines both to
 * give an input view the input colour on an 8dp-rounded bordered background, 10dp by 8dp padding
 * and, for text views, the text colour.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/** Sizes and colours shared by the radio setup panel's rows and cards. */
public final class PanelStyle {
    public final float density;
    public final int cardColor;
    public final int textColor;
    public final int readyColor;
    public final int warningColor;
    public final int borderColor;
    public final int inputColor;

    public PanelStyle(Context context, ThemeColors colors) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.cardColor = colors.cardBackground;
        this.textColor = colors.primaryText;
        this.readyColor = colors.success;
        this.warningColor = colors.warning;
        this.borderColor = colors.border;
        this.inputColor = colors.inputBackground;
    }

    /** Density-independent pixels to pixels, rounded. */
    public int dp(int value) {
        // Math.round on the float product rounds half up: at density 2.75, dp(10) is 27.5, which
        // gives 28 pixels.
        return Math.round(value * density);
    }

    public GradientDrawable background(int color, int radiusDp, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke) {
            // Below density 0.5, dp(1) rounds to 0, so the floor keeps the border at least one
            // pixel wide.
            drawable.setStroke(Math.max(1, dp(1)), borderColor);
        }
        return drawable;
    }

    public void styleInput(View input) {
        input.setBackground(background(inputColor, 8, true));
        input.setPadding(dp(10), dp(8), dp(10), dp(8));
        // Only TextView and its subclasses get the text colour; other views keep their own.
        if (input instanceof TextView) {
            ((TextView) input).setTextColor(textColor);
        }
    }
}
