/*
 * Steps a shared one-element counter down (mode 0) or up (any other mode) on each click, then runs
 * action. For example, a counter at 3 becomes 2 or 4 before action runs.
 */
package unnamed;

import android.view.View;

public final class StepClickListener implements View.OnClickListener {
    public final int mode;
    public final int[] counter;
    public final StationPageUpdater action;

    public StepClickListener(int[] counter, StationPageUpdater action, int mode) {
        this.mode = mode;
        this.counter = counter;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        StationPageUpdater action = this.action;
        int[] counter = this.counter;
        switch (mode) {
            case 0:
                counter[0] = counter[0] - 1;
                action.run();
                break;
            default:
                counter[0] = counter[0] + 1;
                action.run();
                break;
        }
    }
}
