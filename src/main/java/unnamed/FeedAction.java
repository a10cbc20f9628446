package unnamed;

/**
 * A step on the activity's second feed (the ClockHost) posted to the UI thread. Kind 6 is what
 * ReceiveHostAdapter.resumeReceive does at once in its mode 6: the clock host stops its clock.
 */
public final class FeedAction implements Runnable {
    public final ClockHost feed;
    public final int kind;

    public FeedAction(ClockHost feed, int kind) {
        this.feed = feed;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6:
                feed.stopClock();
                return;
            default:
                throw new IllegalStateException("Unknown feed action kind " + kind);
        }
    }
}
