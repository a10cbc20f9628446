package unnamed;

/**
 * Sets a status line of the activity binding when run, so the change can be posted to the UI
 * thread: kind 0 the primary line, any other kind the secondary one.
 */
public final class DeferredAction3 implements Runnable {
    public final ActivityBinding target;
    public final String text;
    public final int kind;

    public DeferredAction3(ActivityBinding target, String text, int kind) {
        this.target = target;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            target.applyPrimaryText(text);
        } else {
            target.applySecondaryText(text);
        }
    }
}
