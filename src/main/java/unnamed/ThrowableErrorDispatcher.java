/*
 * Passes the message that RadioOperatingController.failureMessage builds from the stored throwable
 * to a HistoryImportConsumer. The mode 0 branch and the default make the same call, so every mode
 * value behaves alike.
 */
package unnamed;

public final class ThrowableErrorDispatcher implements Runnable {
    public final int mode;
    public final HistoryImportConsumer consumer;
    public final Throwable error;

    public ThrowableErrorDispatcher(HistoryImportConsumer consumer, Throwable error, int mode) {
        this.mode = mode;
        this.consumer = consumer;
        this.error = error;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Throwable error = this.error;
        HistoryImportConsumer consumer = this.consumer;
        switch (mode) {
            case 0 -> consumer.accept(RadioOperatingController.failureMessage(error));
            default -> consumer.accept(RadioOperatingController.failureMessage(error));
        }

    }
}
