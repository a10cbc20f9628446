package unnamed;

import app.belleto.app.MainActivity;

/*
 * Runs one of several MainActivity actions, selected by mode.
 */
public final class MainActivityTask implements Runnable {

    public final ReceiveHostAdapter owner;

    public final int mode;

    public MainActivityTask(ReceiveHostAdapter owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Mode 0 refreshes the clock, 1 binds the hunter view to the hunter's scheduler, 2 shows
        // decodes, and any other value resets the clock.
        switch (this.mode) {
            case 0: {
                ReceiveHostAdapter adapter = this.owner;
                ((ClockHost) adapter.activity.controllers.clockHost).refreshClock();
                return;
            }
            case 1: {
                ReceiveHostAdapter adapter = this.owner;
                MainActivity activity = adapter.activity;
                activity.hunterView.bind(((Hunter) activity.controllers.hunter).scheduler);
                return;
            }
            case 2: {
                ReceiveHostAdapter adapter = this.owner;
                ((RuntimeServiceHub) adapter.activity.controllers.runtimeHub).showDecodes();
                return;
            }
            default: {
                ReceiveHostAdapter adapter = this.owner;
                ((ClockHost) adapter.activity.controllers.clockHost).resetClock();
            }
        }
    }
}
