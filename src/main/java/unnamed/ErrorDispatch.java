/*
 * Runnable that passes the failure message built from the stored error to a consumer. Both
 * branches of the kind switch do the same thing, so every kind behaves alike.
 */
package unnamed;

public final class ErrorDispatch implements Runnable {
  public final int kind;
  public final FailureConsumer consumer;
  public final Throwable error;

  public ErrorDispatch(FailureConsumer consumer, Throwable error, int kind) {
    this.kind = kind;
    this.consumer = consumer;
    this.error = error;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        consumer.accept(RadioOperatingController.failureMessage(error));
        break;
      default: consumer.accept(RadioOperatingController.failureMessage(error));
    }
  }
}
