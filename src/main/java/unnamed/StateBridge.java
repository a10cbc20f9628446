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

    /**
     * Applies a restored session snapshot to the screen: its local TX history replaces the
     * tracker's decodes, as the startup restore does, logged under source. Without a restore
     * prompt (the restore controller) there is nothing to apply it to.
     */
    public void apply(ConfigSnapshot snapshot, String source) {
        RestorePrompt prompt = host.activity.restorePrompt;
        if (prompt != null && prompt.controller != null) {
            prompt.controller.restoreLocalHistory(snapshot, source);
        }
    }
}
