package unnamed;

/**
 * What a back event does when no back handler of the activity takes it: the platform's own back
 * behaviour (the activity finishes, or a root task moves to the back). The activity does not
 * override onBackPressed, so calling it does not come back to the dispatcher.
 */
public final class BackFallback implements Runnable {
    public final ComponentHost activity;

    public BackFallback(ComponentHost activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onBackPressed();
    }
}
