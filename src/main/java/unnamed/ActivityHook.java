package unnamed;

import app.belleto.app.MainActivity;

/**
 * A hook the runtime hands to its helpers, run on the main thread. Kinds 2 and 3 are the dispatch
 * pool's busy and idle hooks, kind 4 runs when the station geography has been loaded, kind 6 when
 * the UI binding has applied a change. Each refreshes the part of the screen that shows what
 * changed.
 */
public final class ActivityHook implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityHook(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Nothing is refreshed once the activity is shutting down; its views may be gone.
        if (activity.shuttingDown) {
            return;
        }
        ActivityBinding binding = (ActivityBinding) activity.services.dispatcher;
        switch (kind) {
            case 2:
            case 3:
                // Background work started or ended: the controls show what may be started now.
                binding.refreshControls();
                return;
            case 4:
                // The geography gives the station's grid and region, shown with the radio.
                binding.refreshStation();
                return;
            case 6:
                binding.refreshPanels();
                return;
            default:
                throw new IllegalStateException("ActivityHook kind " + kind + " is not a hook");
        }
    }
}
