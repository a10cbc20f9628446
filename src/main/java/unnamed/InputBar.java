package unnamed;

import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The operating screen's input bar: its row, and the styler that gives the inputs put on it (and
 * the reference inputs of the activation dialogs) the bar's look.
 */
public final class InputBar {
    public final LinearLayout row;
    public final ButtonStyler inputStyler;

    public InputBar(LinearLayout row, ButtonStyler inputStyler) {
        this.row = row;
        this.inputStyler = inputStyler;
    }

    public void add(EditText input, LinearLayout.LayoutParams params) {
        inputStyler.style(input);
        row.addView(input, params);
    }
}
