package unnamed;

/**
 * The activity's status tick (DispatchRunnable4 kind 15): each tick may refresh the spot list, then
 * updates the status bar and has the cache store persist its state.
 */
public final class StatusTicker {
    public final ActivityRef owner;

    public StatusTicker(ActivityRef owner) {
        this.owner = owner;
    }

    /** Redraws the activity's status bar. */
    public void updateStatus() {
        owner.activity.statusBar.refresh();
    }
}
