package unnamed;

import android.widget.Button;
import android.widget.EditText;

/**
 * Styles buttons and text fields in the app's theme. The int forms take the same 1-based emphasis
 * as ThemedWidgetStyler; the boolean forms pick the primary (accent) or the neutral style.
 */
public final class ButtonStyler {
    public final ThemedWidgetStyler styler;

    public ButtonStyler(ThemeColors theme, float displayDensity) {
        this.styler = new ThemedWidgetStyler(theme, displayDensity);
    }

    public void styleButton(Button button, int emphasis) {
        styler.styleButton(button, emphasis);
    }

    public void styleButton(Button button, boolean primary) {
        styler.styleButton(button, primary ? 1 : 2);
    }

    public void apply(Button button, int emphasis) {
        styler.styleButton(button, emphasis);
    }

    public void style(Button button, int emphasis) {
        styler.styleButton(button, emphasis);
    }

    public void style(Button button, boolean primary) {
        styleButton(button, primary);
    }

    public void style(EditText input) {
        styler.styleEditText(input);
    }
}
