package unnamed;

import android.widget.CompoundButton;

/**
 * The run switch of an activation operation. setRunning changes what the switch shows without
 * calling its listener, so stopping it from code (on a mode change) does not start or stop the
 * operation a second time.
 */
public final class OperationToggle {
    public final CompoundButton button;
    public final CompoundButton.OnCheckedChangeListener listener;
    public boolean running;

    public OperationToggle(CompoundButton button, CompoundButton.OnCheckedChangeListener listener) {
        this.button = button;
        this.listener = listener;
        button.setOnCheckedChangeListener(listener);
    }

    public void setRunning(boolean running) {
        this.running = running;
        // The listener is detached while the state is set and attached again afterwards.
        button.setOnCheckedChangeListener(null);
        button.setChecked(running);
        button.setOnCheckedChangeListener(listener);
    }
}
