package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that selects all of its text when tapped while focused.
 */
public final class SelectAllEditText extends EditText {

    /**
     * Creates an EditText that selects all text when tapped and focused.
     *
     * @param context Context for the view
     */
    public SelectAllEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the parent handle the touch first
        boolean handled = super.onTouchEvent(event);

        // On ACTION_UP, if the EditText is focused, select all text
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isFocused()) {
            // Only select all if we don't already have a full selection
            boolean alreadyFullySelected = getSelectionStart() == 0
                    && getSelectionEnd() == length();
            // This runs after super.onTouchEvent, so selectAll replaces the cursor placement made
            // by the tap. It is skipped when the whole text is already selected.
            if (!alreadyFullySelected) {
                performClick();
            }
        }

        return handled;
    }

    @Override
    public boolean performClick() {
        // Call parent implementation
        super.performClick();
        // Select all text
        selectAll();
        // Always reports the click as handled, whatever super returned.
        return true;
    }
}
