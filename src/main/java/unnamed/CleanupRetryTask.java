package unnamed;

/*
 * Retries a cleanup step with the next attempt number: mode 0 retries the CQ cleanup,
 * any other mode the radio cleanup.
 */
public final class CleanupRetryTask implements Runnable {

    public final QsoActionPanel logger;

    public final int mode;

    public final int attempt;

    public CleanupRetryTask(QsoActionPanel logger, int attempt, int mode) {
        this.mode = mode;
        this.logger = logger;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        // Each retry passes the next attempt number, so a task built with attempt 2 schedules
        // attempt 3. Mode 0 goes to the CQ cleanup and any other value to the queue cleanup.
        switch (this.mode) {
            case 0: {
                int newAttempt = this.attempt + 1;
                this.logger.scheduleCqCleanup(newAttempt, "CQ cleanup retry");
                return;
            }
            default: {
                int newAttempt = this.attempt + 1;
                this.logger.scheduleQueueCleanup(newAttempt, "radio cleanup retry");
            }
        }
    }
}
