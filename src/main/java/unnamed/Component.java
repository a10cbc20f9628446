package unnamed;

import android.widget.Button;
import android.widget.EditText;

/** The main screen's TX offset editor: the offset field and the button that locks the offset. */
public final class Component {
    public final EditText editField;
    public final Button toggleButton;

    public Component(EditText editField, Button toggleButton) {
        this.editField = editField;
        this.toggleButton = toggleButton;
    }

    /** Shows the lock state on the button the same way the other TX offset lock buttons do. */
    public static void setToggled(Button button, boolean locked) {
        DecodeQueue.updateLockButton(button, locked);
    }
}
