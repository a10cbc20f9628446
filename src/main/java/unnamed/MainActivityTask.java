package unnamed;

import app.belleto.app.MainActivity;

/*
 * Runs one of several MainActivity actions, selected by mode.
 */
public final class MainActivityTask implements Runnable {

    public final MainActivity activity;

    public final int mode;

    public MainActivityTask(ReceiveHostAdapter owner, int mode) {
        this(owner.activity, mode);
    }

    // The activity builds its own task before any receive host exists, so it passes itself.
    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Mode 0 refreshes the clock, 1 binds the hunter view to the hunter's scheduler, 2 shows
        // decodes, and any other value resets the clock.
        switch (this.mode) {
            case 0: {
                ((ClockHost) this.activity.controllers.clockHost).refreshClock();
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                activity.hunterView.bind(((Hunter) activity.controllers.hunter).scheduler);
                return;
            }
            case 2: {
                ((RuntimeServiceHub) this.activity.controllers.runtimeHub).showDecodes();
                return;
            }
            default: {
                ((ClockHost) this.activity.controllers.clockHost).resetClock();
            }
        }
    }
}
