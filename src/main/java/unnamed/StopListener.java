package unnamed;

/**
 * Told when the work it watches is stopped, with the reason: the global Stop hands it "Operator
 * pressed Stop" through the transmit coordinator's stop hook, and a radio job passes it on to its
 * stop guard.
 */
public interface StopListener {
    void onStop(String reason);
}
