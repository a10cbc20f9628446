/*
 * Completion hook for a thread blocked waiting on a coroutine result. When completion happens on
 * another thread, onCompleted unparks the waiting thread.
 */
package unnamed;

import java.util.concurrent.locks.LockSupport;

public final class ParkingWaiter extends CoroutineBase {
  /** The waiting thread; unparked on completion unless completion runs on it. */
  public final Thread waiter;
  public final CountedDispatcher result;

  public ParkingWaiter(Composable uCont, Thread thread, CountedDispatcher result) {
    super(uCont, true);
    this.waiter = thread;
    this.result = result;
  }

  @Override
  public final void onCompleted(Object state) {
    // A completion running on the waiter itself needs no unpark, because that thread is running,
    // not parked.
    if (!(BelletoUtils.objectsEqual(Thread.currentThread(), waiter))) {
      LockSupport.unpark(waiter);
    }
  }
}
