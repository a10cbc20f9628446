package unnamed;

/**
 * Hands the log and session tasks of a store to the screen: work is posted to the UI thread and
 * messages go to the log, both through the activity binding.
 */
public final class StateBridge {
    public final ActivityBinding host;

    public StateBridge(ActivityBinding host) {
        this.host = host;
    }

    public void post(Runnable task) {
        host.post(task);
    }

    /** dp in pixels at the screen's density, rounded. */
    public int lookupValue(int dp) {
        return Math.round(dp * host.activity.getResources().getDisplayMetrics().density);
    }

    public void log(String message) {
        host.log(message);
    }
}
