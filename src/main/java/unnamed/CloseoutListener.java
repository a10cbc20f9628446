package unnamed;

/**
 * Hears how an activity closeout ended, on the main thread. MainActivityBridge.closeoutActivity
 * reports 0 when the closeout could not be queued and 3 when there was nothing to close (the
 * session is missing or still going); the queued closeout (CloseoutTask kind 18) reports 1 when
 * the activation was closed out and 2 when that failed.
 */
public interface CloseoutListener {
    void onCloseout(int outcome);
}
