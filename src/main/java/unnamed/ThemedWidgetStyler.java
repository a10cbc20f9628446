/*
 * Styles stock Android spinners, text fields and buttons with the app's palette. It replaces their
 * backgrounds with rounded GradientDrawables and sets colors, sizes and padding. Sizes are written
 * in dp and converted to pixels by scale, using the density passed at construction. Buttons get
 * state lists, so disabled and pressed states have their own looks. All three styling methods turn
 * off click sounds.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Small, theme-aware chrome for native Android controls.
 */
public final class ThemedWidgetStyler {
    public final ThemeColors palette;
    public final float scale;

    public ThemedWidgetStyler(ThemeColors palette, float displayDensity) {
        if (palette == null) {
            Failures.raise("UI palette is required.");
            // Throwing here ensures the constructor never completes with a null palette.
            throw null;
        }
        this.palette = palette;
        this.scale = displayDensity;
    }

    public void styleSpinner(Spinner spinner) {
        spinner.setSoundEffectsEnabled(false);
        spinner.setBackground(roundedBackground(
                palette.surfaceSunken, palette.borderStrong, scale(10)));
        spinner.setPadding(scale(4), 0, scale(4), 0);
    }

    public void styleEditText(EditText input) {
        input.setSoundEffectsEnabled(false);
        input.setTextColor(palette.primaryText);
        input.setHintTextColor(palette.secondaryText);
        input.setTextSize(17f);
        input.setSingleLine(true);
        input.setPadding(scale(10), scale(8), scale(10), scale(8));
        input.setBackground(roundedBackground(
                palette.surfaceSunken, palette.borderStrong, scale(10)));
    }

    public void styleButton(Button button, int emphasis) {
        button.setSoundEffectsEnabled(false);
        // Emphasis 0 is treated as 2 before conversion. The converted value picks one of the color
        // sets below; any value other than 0, 2 or 3 gets the raised-surface set.
        int buttonStyle = CodeUtils.zeroBasedIndex(
                emphasis == 0 ? 2 : emphasis);
        final int background;
        final int border;
        final int text;
        switch (buttonStyle) {
            case 0:
                background = palette.accent;
                border = palette.accentLight;
                text = palette.accentDark;
                break;
            case 2:
                background = palette.dangerTint;
                border = palette.dangerStrong;
                // Opaque white.
                text = -1;
                break;
            case 3:
                background = palette.focusRing;
                border = palette.accentLight;
                text = palette.onAccent;
                break;
            case 1:
            default:
                background = palette.raisedSurface;
                border = palette.borderStrong;
                text = palette.primaryText;
                break;
        }

        // The disabled entry must come first, because the list uses the first state that matches;
        // the empty array matches everything else.
        ColorStateList labels = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[0]},
                new int[]{palette.secondaryText, text});
        button.setTextColor(labels);
        button.setTextSize(14f);
        button.setAllCaps(false);
        // Both calls are needed because TextView and View keep separate minimum heights; each is
        // set to 48 dp.
        button.setMinHeight(scale(48));
        button.setMinimumHeight(scale(48));
        button.setPadding(scale(8), scale(6), scale(8), scale(6));

        // Order matters here too: a disabled button keeps its muted look even when pressed, and
        // the empty state set is the fallback. The pressed fill blends the normal background with
        // the text color.
        StateListDrawable states = new StateListDrawable();
        states.addState(
                new int[]{-android.R.attr.state_enabled},
                roundedBackground(palette.surface, palette.border, scale(10)));
        states.addState(
                new int[]{android.R.attr.state_pressed},
                roundedBackground(
                        ColorBlender.blendColors(background, text),
                        border,
                        scale(10)));
        states.addState(
                new int[0],
                roundedBackground(background, border, scale(10)));
        button.setBackground(states);
        // Clearing the tint keeps a theme's background tint from recoloring these state drawables.
        button.setBackgroundTintList(null);
    }

    public GradientDrawable roundedBackground(
            int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // The stroke is at least one pixel, even at densities where one dp rounds to zero.
        drawable.setStroke(Math.max(1, scale(1)), stroke);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Converts dp to pixels, rounding to the nearest; for example, 10 dp at density 2.75 is 27.5,
     * which becomes 28.
     */
    public int scale(int dimension) {
        return Math.round(dimension * scale);
    }
}
