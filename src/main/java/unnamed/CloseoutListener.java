package unnamed;

/**
 * Hears how an activity closeout ended, on the main thread. MainActivityBridge.closeoutActivity
 * reports 0 when the closeout could not be queued and 3 when there was nothing to close (the
 * session is missing or still going).
 */
public interface CloseoutListener {
    void onCloseout(int outcome);
}
