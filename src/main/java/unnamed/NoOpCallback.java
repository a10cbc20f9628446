package unnamed;

/**
 * A Callback for work whose outcome nobody waits on: results are dropped.
 */
public final class NoOpCallback implements Callback
{
    @Override
    public void onResult(WorkGenerationalId workId, boolean isThrottleable) {
        // Nobody listens for this work's outcome, so there is nothing to pass it to.
    }
}
