package app.belleto.app;

/**
 * Serializes automatic, bounded SCO-ready CQ attempts away from the UI thread.
 *
 * <p>The worker owns only lifecycle and a copyable stop reason. The actual TX attempt is supplied
 * by the caller so SCO, CAT, audio, retry and receive-state cleanup remain in the transmit engine.
 */
final class AutoCqWorker implements AutoCloseable {
    interface Cycle {
        /**
         * Execute one transmit cycle for a 1-based attempt number and completed count.
         *
         * @return true when the attempt counts as a completed transmission.
         */
        boolean run(int attemptNumber, int completedBeforeAttempt) throws Exception;
    }

    interface Listener {
        /** Called once the completed count reaches the configured limit. */
        void onLimitReached(int completedCycles, int maximum);

        /** A TX attempt threw while the worker was still running. */
        void onFailure(Exception exception);

        /** The owner stopped the worker; {@code exception} may describe an aborted attempt. */
        void onCanceled(Exception exception, String reason);

        /** Always called once on the worker thread after the loop has ended. */
        void onStopped(int completedCycles, int maximum, String stopReason, boolean interrupted);
    }

    private volatile boolean running;
    private volatile String stopReason = "not started";
    private volatile Thread thread;

    /** Starts one worker unless an existing thread is still alive. */
    synchronized boolean start(int maximumCycles, Cycle cycle, Listener listener) {
        if (thread != null && thread.isAlive()) return false;
        // A limit below 1 is raised to 1. A worker that was asked to stop but is still finishing
        // blocks a new start.
        final int maximum = Math.max(1, maximumCycles);
        running = true;
        stopReason = "running";
        thread = new Thread(() -> run(maximum, cycle, listener), "auto-cq");
        thread.start();
        return true;
    }

    /** Requests a stop with the given reason, optionally interrupting the worker thread. */
    void stop(String reason, boolean interruptWorker) {
        final String requested = reason == null || reason.trim().isEmpty()
                ? "stopped" : reason.trim();
        // The reason is written before running is cleared, so the loop and its exception handling
        // see it.
        stopReason = requested;
        running = false;
        final Thread active = thread;
        // Never interrupts the calling thread, so a listener calling stop from the worker does not
        // interrupt itself.
        if (interruptWorker && active != null && active != Thread.currentThread()) {
            active.interrupt();
        }
    }

    boolean isRunning() {
        return running;
    }

    String stopReason() {
        return stopReason;
    }

    boolean workerAlive() {
        final Thread active = thread;
        return active != null && active.isAlive();
    }

    @Override
    public void close() {
        stop("activity destroyed", true);
    }

    private void run(int maximum, Cycle cycle, Listener listener) {
        int completed = 0;
        try {
            // running is checked only between cycles. A stop without interrupt waits for the
            // current attempt to return.
            while (running) {
                // An attempt that returns false is retried under the same number.
                final int attempt = completed + 1;
                try {
                    if (cycle.run(attempt, completed)) completed++;
                    if (completed >= maximum) {
                        stopReason = "configured CQ max reached after completed TX "
                                + completed + "/" + maximum;
                        running = false;
                        listener.onLimitReached(completed, maximum);
                    }
                } catch (final InterruptedException e) {
                    if ("running".equals(stopReason)) stopReason = "CQ worker interrupted";
                    // Restores the interrupt flag so onStopped reports interrupted as true.
                    Thread.currentThread().interrupt();
                    break;
                } catch (final Exception e) {
                    // A reason other than "running" means a stop was requested first, so the
                    // exception is reported as a cancellation, not a failure.
                    if ("running".equals(stopReason)) {
                        final String detail = e.getClass().getSimpleName() + ": " + e.getMessage();
                        stopReason = "CQ transmit exception: " + detail;
                        listener.onFailure(e);
                    } else {
                        listener.onCanceled(e, stopReason);
                    }
                    running = false;
                    break;
                }
            }
        } finally {
            running = false;
            // Runs on every exit path, including exceptions thrown by listener callbacks.
            listener.onStopped(completed, maximum, stopReason, Thread.currentThread().isInterrupted());
            synchronized (AutoCqWorker.this) {
                // Clears the reference only if it still names this thread.
                if (Thread.currentThread() == thread) thread = null;
            }
        }
    }
}
