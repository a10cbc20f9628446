/*
 * Mode 0 blocks on the transport's runAndWait with a TxPrepareRequest. If that returns true and
 * the timeout is positive, it sets the work queue's pausedUntilNanos under the queue lock and
 * wakes the waiters. When called off the worker thread, it logs a warning and returns null
 * instead. Mode 1 returns TRUE after asking the transport for DISCONNECTED, or FALSE when the
 * controller cannot be acquired within the timeout. The two constructors differ only in parameter
 * order, and that order picks the mode.
 */
package unnamed;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Mode 0 prepares TX through the CAT transport and, on the owner thread, pauses its work queue
 * for the given time. Mode 1 requests a disconnect once the controller can be acquired.
 */
public final class CatTxPrepareTask implements CallableAction {

    public final RadioSession3 cat;

    public final long timeoutMs;

    public final String message;

    public final int mode;

    public CatTxPrepareTask(RadioSession3 cat, long timeoutMs, String message) {
        this.mode = 1;
        this.cat = cat;
        this.timeoutMs = timeoutMs;
        this.message = message;
    }

    public CatTxPrepareTask(RadioSession3 cat, String message, long timeoutMs) {
        this.mode = 0;
        this.cat = cat;
        this.message = message;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public Object call() {
        switch (this.mode) {
            case 0: {
                RadioSession3 cat = this.cat;
                String message = this.message;
                long timeoutMs = this.timeoutMs;
                RadioCommandQueue transport = cat.transportThread;
                Boolean result = (Boolean) transport.runAndWait(SessionMode.NORMAL, new TxPrepareRequest(transport, message));
                // runAndWait must give a non-null Boolean here because result is unboxed. A false
                // result or a timeout of 0 or less returns the result with no pause.
                if (result && timeoutMs > 0L) {
                    // The pause is applied only from the transport's worker thread. Any other
                    // caller gets null even though TX preparation already returned true.
                    if (Thread.currentThread() == transport.workerThread) {
                        PriorityTaskQueue queue = transport.workQueue;
                        ReentrantLock lock = queue.lock;
                        lock.lock();
                        try {
                            // For example, 1500 ms becomes 1,500,000,000 ns added to the current
                            // nanoTime. Math.max keeps the delay non-negative.
                            long delayNs = TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMs));
                            queue.pausedUntilNanos = System.nanoTime() + delayNs;
                            // Wakes every thread waiting on notEmpty after the pause deadline
                            // changes.
                            queue.notEmpty.signalAll();
                        } finally {
                            lock.unlock();
                        }
                    } else {
                        Log3.warn("CAT owner required for TX preparation.");
                        result = null;
                    }
                }
                return result;
            }
            default: {
                RadioSession3 cat = this.cat;
                long timeoutMs = this.timeoutMs;
                ConnectionState targetState = ConnectionState.DISCONNECTED;
                String message = this.message;
                Object result;
                // The disconnect request is made only after tryAcquire succeeds within timeoutMs.
                if (!cat.controller.tryAcquire(timeoutMs)) {
                    result = Boolean.FALSE;
                } else {
                    cat.transportThread.requestState(targetState, message);
                    result = Boolean.TRUE;
                }
                return result;
            }
        }
    }
}
