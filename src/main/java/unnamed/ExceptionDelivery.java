/*
 * Runnable that passes a consumer the message RadioOperatingController.failureMessage builds from
 * a stored exception; every kind value takes the same path, so kind does not change the outcome.
 */
package unnamed;

public final class ExceptionDelivery implements Runnable {
    public final int kind;
    public final ActionConsumer3 consumer;
    public final Throwable exception;

    public ExceptionDelivery(ActionConsumer3 actionConsumer3, Throwable th, int i) {
        this.kind = i;
        this.consumer = actionConsumer3;
        this.exception = th;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.consumer.accept(RadioOperatingController.failureMessage(this.exception));
                return;
            default:
                this.consumer.accept(RadioOperatingController.failureMessage(this.exception));
                return;
        }
    }
}
