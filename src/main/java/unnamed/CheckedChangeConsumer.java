/*
 * Handles the result of a switch toggle that was passed to slower work: the switch is enabled
 * again, and when the result is false its state is reverted.
 */
package unnamed;

import android.widget.CompoundButton;

import java.util.function.Consumer;

public final class CheckedChangeConsumer implements Consumer {
    public final CheckedChangeHandler listener;
    public final CompoundButton checkBox;
    public final boolean checked;

    public CheckedChangeConsumer(CheckedChangeHandler listener, CompoundButton checkBox, boolean checked) {
        this.listener = listener;
        this.checkBox = checkBox;
        this.checked = checked;
    }

    @Override
    public final void accept(Object obj) {
        Boolean actualValue = (Boolean) obj;
        // The switch is re-enabled before the result is checked, so it becomes usable again on
        // success and failure alike.
        checkBox.setEnabled(true);
        if (actualValue) {
            return;
        }
        // Revert the switch without triggering the listener again
        checkBox.setOnCheckedChangeListener(null);
        // The reverted state is the opposite of the requested one: a request to turn on with a
        // false result sets the switch back to off.
        checkBox.setChecked(!checked);
        checkBox.setOnCheckedChangeListener(listener);
    }
}
