/*
 * Terminal job listener that passes a job's cancellation on to a CompletionSource. When the source
 * has a waiter, it first settles the delegate's state slot by compare-and-swap. It then completes
 * the source with the cancellation cause and drains the source when no waiter remains.
 */
package unnamed;

import sun.misc.Unsafe;

public final class FailureCompletion extends JobListener {
  public final CompletionSource future;

  public FailureCompletion(CompletionSource future) {
    this.future = future;
  }

  @Override
  public final boolean isTerminal() {
    return true;
  }

  @Override
  public final void handleCancellation(Throwable cause) {
    BoolBase job = getJob();
    CompletionSource future = this.future;
    // The cause is derived once and used both for the slot and for the completion.
    Throwable cancelled = future.cancellationCause(job);
    if (future.hasWaiter()) {
      // A claimed slot takes the cause and ends here, as does a slot that already holds a cause;
      // any other state is cleared and the cancellation goes on below.
      ReusableDelegate delegate = (ReusableDelegate) future.delegate;
      long offset = ReusableDelegate.STATE_OFFSET;
      casLoop:
      while (true) {
        Object state = UnsafeHolder.UNSAFE.getObjectVolatile(delegate, offset);
        Object claimed = ReusableDelegate.REUSABLE_CLAIMED;
        if (Equality.objectsEqual(state, claimed)) {
          Unsafe unsafe;
          do {
            unsafe = UnsafeHolder.UNSAFE;
            if (unsafe.compareAndSwapObject(delegate, ReusableDelegate.STATE_OFFSET, claimed, cancelled)) {
              return;
            }
          } while (unsafe.getObjectVolatile(delegate, offset) == claimed);
          continue;
        }
        if (state instanceof Throwable) {
          return;
        }
        Unsafe unsafe;
        do {
          unsafe = UnsafeHolder.UNSAFE;
          if (unsafe.compareAndSwapObject(delegate, ReusableDelegate.STATE_OFFSET, state, null)) {
            break casLoop;
          }
        } while (unsafe.getObjectVolatile(delegate, offset) == state);
      }
    }
    future.complete(cancelled);
    if (!future.hasWaiter()) {
      future.drain();
    }
  }
}
