package unnamed;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

/**
 * The radio and decoder setup panels' styler: the theme colours they read (dialog background,
 * surface, text, disabled text), dp to pixels at the activity's density, button styles, and
 * rounded section backgrounds.
 */
public final class ButtonStyler2 {
    public final ThemeColors palette;
    public final ThemedWidgetStyler styler;
    public final int dialogBackground;
    public final int surfaceColor;
    public final int textColor;
    public final int disabledTextColor;

    public ButtonStyler2(Activity activity, ThemeColors palette) {
        this.palette = palette;
        this.styler = new ThemedWidgetStyler(palette, activity.getResources().getDisplayMetrics().density);
        this.dialogBackground = palette.windowBackground;
        this.surfaceColor = palette.surface;
        this.textColor = palette.primaryText;
        this.disabledTextColor = palette.secondaryText;
    }

    public int toPixels(int dp) {
        return styler.scale(dp);
    }

    /** primary gives the accent style, otherwise the neutral one. */
    public void styleButton(Button button, boolean primary) {
        styler.styleButton(button, primary ? 1 : 2);
    }

    /** A fill with corners of radiusDp; outlined adds the theme's border around it. */
    public GradientDrawable createBackground(int fill, int radiusDp, boolean outlined) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(toPixels(radiusDp));
        if (outlined) {
            drawable.setStroke(Math.max(1, toPixels(1)), palette.border);
        }
        return drawable;
    }
}
