package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * The dialog chrome of one activity: its density for dp sizes, the palette colors the dialogs
 * use, and the styling of dialog windows, buttons and form controls. Styling goes through a
 * ThemedWidgetStyler, so dialog controls look like the rest of the app.
 */
public final class Theme {
    public final Activity activity;
    public final ThemeColors palette;
    public final ThemedWidgetStyler styler;
    public final int background;
    public final int textColor;
    public final int accentColor;

    public Theme(Activity activity, ThemeColors palette) {
        this.activity = activity;
        this.palette = palette;
        this.styler = new ThemedWidgetStyler(palette, activity.getResources().getDisplayMetrics().density);
        this.background = palette.background;
        this.textColor = palette.textColor;
        this.accentColor = palette.accentColor;
    }

    /** dp to whole pixels at the activity's density. */
    public int dp(int value) {
        return styler.scale(value);
    }

    /**
     * Gives a shown dialog the palette's rounded window and the primary style on its positive
     * button; a dialog not yet shown has no window content and no buttons, and is left alone.
     */
    public void applyTo(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(styler.roundedBackground(background, palette.border, dp(16)));
        }
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            styleButton(positive, true);
        }
    }

    /** primary buttons get the accent style, the others the neutral raised one. */
    public void styleButton(Button button, boolean primary) {
        styler.styleButton(button, primary ? 1 : 2);
    }

    /** Edit fields, spinners and buttons get their own styles; any other view a rounded field. */
    public void styleControl(View control) {
        if (control instanceof EditText) {
            styler.styleEditText((EditText) control);
        } else if (control instanceof Spinner) {
            styler.styleSpinner((Spinner) control);
        } else if (control instanceof Button) {
            styleButton((Button) control, false);
        } else {
            control.setBackground(styler.roundedBackground(palette.surfaceSunken, palette.borderStrong, dp(10)));
        }
    }
}
