package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Applies the TX offset field when the keyboard's done (or go) action or the Enter key is used, as
 * the Set button next to it does.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final DecodeQueue target;
    public final EditText field;

    public EditorActionListener(DecodeQueue target, EditText field) {
        this.target = target;
        this.field = field;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || enter) {
            target.submitInput(field);
            return true;
        }
        return false;
    }
}
