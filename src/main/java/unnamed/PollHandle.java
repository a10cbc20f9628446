package unnamed;

/**
 * The scheduled poll of a spot feed (SpotFeed.pollHandle): the Runnable posted on the activity's
 * scheduler, kept so that the application can cancel it when it goes inactive.
 */
public final class PollHandle implements Runnable {
    public final Runnable poll;

    public PollHandle(Runnable poll) {
        this.poll = poll;
    }

    @Override
    public void run() {
        poll.run();
    }
}
