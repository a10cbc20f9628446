/*
 * Delivers to its consumer the message that RadioOperatingController.failureMessage builds from
 * the stored Throwable. Both mode branches do the same thing, so mode does not change the result.
 */
package unnamed;

public final class ThrowableDispatcher implements Runnable {
    public final int mode; public final ActionConsumer3 consumer; public final Throwable error;

    public ThrowableDispatcher(ActionConsumer3 consumer, Throwable error, int mode) {
        this.mode = mode; this.consumer = consumer; this.error = error;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                consumer.accept(RadioOperatingController.failureMessage(error));
                break;
            default:
                consumer.accept(RadioOperatingController.failureMessage(error));
                break;
        }
    }
}
