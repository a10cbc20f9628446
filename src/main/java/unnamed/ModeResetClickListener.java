/*
 * On click, writes a value into the shared values[0] and then runs actions[0]. Mode 0 clears the
 * value to an empty string, and any other mode sets it to "NORMAL".
 */
package unnamed;

import android.view.View;

public final class ModeResetClickListener implements View.OnClickListener {
    public final int mode;
    public final String[] values;
    public final Runnable[] actions;

    public ModeResetClickListener(String[] values, Runnable[] actions, int i) {
        this.mode = i;
        this.values = values;
        this.actions = actions;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        Runnable[] actions = this.actions;
        String[] values = this.values;
        switch (mode) {
            case 0:
                values[0] = "";
                // The value is stored before the action runs, so the action reads the new value.
                actions[0].run();
                return;
            default:
                values[0] = "NORMAL";
                actions[0].run();
                return;
        }
    }
}
