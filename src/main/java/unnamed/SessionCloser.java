/*
 * Closes the session's controller and then, through the command queue, moves the connection to
 * DISCONNECTED, all between the lock's active and idle marks.
 */
package unnamed;

// Closes the radio session and reports the queue as disconnected.
public final class SessionCloser implements Action {
    public final RadioSession3 owner;

    public SessionCloser(RadioSession3 sessionCloser) {
        owner = sessionCloser;
    }

    @Override
    public void run() {
        RadioSession3 sessionCloser = owner;
        sessionCloser.lock.markActive();
        try {
            sessionCloser.closeController();
            sessionCloser.transportThread.requestState(
                    ConnectionState.DISCONNECTED,
                    "session closed"
            );
        } finally {
            // Runs in finally so the lock returns to idle even when closing or the state request
            // throws.
            sessionCloser.lock.markIdle();
        }
    }

    public void onFailure(Throwable throwable) {
        // Only the exception's class name is logged.
        owner.logger.error(
                "Radio completion callback failed: "
                        + throwable.getClass().getSimpleName()
        );
    }
}
