/*
 * Editor-action listener that moves focus through a ring of text fields. Enter, or an IME Next or
 * Done action, focuses the next shown, enabled field after the one at startIndex, while Ctrl+Enter
 * runs nextAction instead.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public final class EditorFocusAdvancer implements TextView.OnEditorActionListener {
    public final TaskRunnable5 nextAction;
    public final ArrayList fieldList;
    public final int startIndex;

    public EditorFocusAdvancer(TaskRunnable5 nextAction, ArrayList fieldList, int startIndex) {
        this.nextAction = nextAction;
        this.fieldList = fieldList;
        this.startIndex = startIndex;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Key-down is consumed so that only the release acts.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }

            if (event.isCtrlPressed()) {
                nextAction.run();
                return true;
            }
        } else if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }

        // move focus to the next visible, enabled field
        int fieldCount = fieldList.size();

        // Walks forward and wraps: with 3 fields and startIndex 1 it tries 2, then 0, then 1
        // itself. An empty list skips the loop, and the action is consumed even when no field
        // qualifies.
        for (int offset = 1; offset <= fieldCount; ++offset) {
            View field = (EditText) fieldList.get((this.startIndex + offset) % fieldCount);
            if (field.isShown() && field.isEnabled()) {
                field.requestFocus();
                return true;
            }
        }

        return true;
    }
}
