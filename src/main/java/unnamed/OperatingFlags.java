package unnamed;

/**
 * Operating conditions the activation closeout asks about (MainActivity.operatingState). While
 * closeout is blocked the "End activation" confirmation does nothing; the reason says why, for
 * the log and the status line.
 */
public final class OperatingFlags {
    public volatile boolean closeoutBlocked;
    public volatile String closeoutReason = "";

    /** Blocks the activation closeout and keeps why. */
    public synchronized void blockCloseout(String reason) {
        closeoutReason = reason == null ? "" : reason;
        closeoutBlocked = true;
    }

    /** Lets the activation closeout run again. */
    public synchronized void allowCloseout() {
        closeoutBlocked = false;
        closeoutReason = "";
    }
}
