/*
 * Builds a dialog palette once from ThemeColors and applies it to dialogs, buttons and plain
 * views. In dark mode most colors are fixed RGB values; otherwise they come from the theme. The
 * screen density is cached at construction, and every size goes through toPixels. All backgrounds
 * are rounded GradientDrawables made by createBackground.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class DialogTheme {
    /**
     * Scale factor from the display metrics, read once; toPixels multiplies by it.
     */
    public final float density;
    public final int dialogBackground;
    public final int surfaceColor;
    public final int strokeColor;
    public final int textColor;
    public final int disabledTextColor;
    public final int accentColor;
    public final int accentText;
    public final int highlightColor;
    public final int secondaryText;

    public DialogTheme(Context context, ThemeColors theme) {
        this.density = context.getResources().getDisplayMetrics().density;
        boolean dark = theme.dark;
        this.dialogBackground = dark ? Color.rgb(26, 38, 51) : theme.surfaceAlt;
        this.surfaceColor = dark ? Color.rgb(17, 28, 40) : theme.surface;
        this.strokeColor = dark ? Color.rgb(52, 68, 84) : theme.border;
        this.textColor = theme.primaryText;
        this.disabledTextColor = dark ? Color.rgb(172, 186, 201) : theme.secondaryText;
        this.accentColor = dark ? Color.rgb(131, 189, 255) : theme.accent;
        this.accentText = dark ? Color.rgb(9, 33, 57) : theme.accentDark;
        this.highlightColor = dark ? Color.rgb(244, 203, 133) : theme.orange;
        // Holds the theme's danger color (dangerStrong in dark mode), not a text color, whatever
        // the field name says.
        this.secondaryText = dark ? theme.dangerStrong : theme.danger;
    }

    /**
     * Does nothing for a null dialog or window. getButton can return null when the dialog has no
     * positive button, and only that button is styled.
     */
    public final void styleDialog(AlertDialog alertDialog) {
        if (alertDialog != null) {
            android.view.Window window = alertDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(this.createBackground(this.dialogBackground, 16, true));
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) this.styleButton(positiveButton, true);
            }
        }
    }

    /**
     * Both the radius and the 1 dp stroke width are converted with toPixels, and the stroke always
     * uses strokeColor.
     */
    public final GradientDrawable createBackground(int color, int radiusDp, boolean hasStroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(this.toPixels(radiusDp));
        if (hasStroke) drawable.setStroke(this.toPixels(1), this.strokeColor);
        return drawable;
    }

    public final void styleButton(Button button, boolean isPrimary) {
        button.setAllCaps(false);
        button.setTextSize(15.0f);
        button.setMinHeight(this.toPixels(48));
        button.setMinimumHeight(this.toPixels(48));
        button.setPadding(this.toPixels(16), this.toPixels(10), this.toPixels(16), this.toPixels(10));
        button.setBackgroundTintList(null);

        // StateListDrawable uses the first state set that matches in order of addition. Disabled
        // must come first, pressed next, and the empty catch-all last; moving the empty set
        // earlier would make it match every state.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{-android.R.attr.state_enabled}, this.createBackground(this.surfaceColor, 10, true));

        // Secondary buttons get an outline; the primary button is filled with the accent color.
        boolean hasStroke = !isPrimary;
        int pressedBase = isPrimary ? this.accentColor : this.surfaceColor;
        int pressedOverlay = isPrimary ? this.accentText : this.textColor;
        // The pressed fill is the normal fill blended with the color of the text drawn on it.
        pressedBase = ColorBlender.blendColors(pressedBase, pressedOverlay);
        selector.addState(
            new int[]{android.R.attr.state_pressed},
            this.createBackground(pressedBase, 10, hasStroke)
        );

        selector.addState(
            new int[]{},
            this.createBackground(
                isPrimary ? this.accentColor : this.surfaceColor,
                10,
                hasStroke
            )
        );
        button.setBackground(selector);

        // ColorStateList also takes the first matching spec, so the empty default must stay last.
        int[][] states = new int[][]{
            new int[]{-android.R.attr.state_enabled},
            new int[]{}
        };
        int[] colors = new int[]{
            this.disabledTextColor,
            isPrimary ? this.accentText : this.textColor
        };
        button.setTextColor(new ColorStateList(states, colors));
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 48 dp gives 132, 1 dp gives 3 (2.75 rounded),
     * and 10 dp gives 28 (27.5 rounds up).
     */
    public final int toPixels(int dp) {
        return Math.round(dp * this.density);
    }

    /**
     * Gives any view the same 48 dp minimum height and outlined surface background. Only TextViews
     * and their subclasses also get textColor.
     */
    public final void styleView(View view) {
        view.setMinimumHeight(this.toPixels(48));
        view.setPadding(this.toPixels(12), this.toPixels(8), this.toPixels(12), this.toPixels(8));
        view.setBackground(this.createBackground(this.surfaceColor, 10, true));
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(this.textColor);
        }
    }
}
