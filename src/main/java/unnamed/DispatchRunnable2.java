package unnamed;

import android.os.Looper;

import java.util.Map;

public final class DispatchRunnable2 implements Runnable {
    public final int kind;
    public final Object payload;

    public DispatchRunnable2(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 applies a posted LiveValue; any other kind runs a RepeatingTask.
        switch (kind) {
            case 0: {
                LiveValue liveValue = (LiveValue) payload;
                Object pending;
                // The pending value is taken and reset under the lock, so a later post starts a
                // fresh pending slot.
                synchronized (liveValue.lock) {
                    pending = liveValue.pendingValue;
                    liveValue.pendingValue = LiveValue.NOT_SET;
                }
                TaskExecutor.getInstance().getClass();
                // Posted values may only be applied on the main thread
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    liveValue.value = pending;
                    if (!liveValue.dispatching) {
                        liveValue.dispatching = true;
                        // Repeats while a set made during dispatch has invalidated the current
                        // round.
                        do {
                            liveValue.dispatchInvalidated = false;
                            ObserverMap observers = liveValue.observers;
                            observers.getClass();
                            ObserverIterator iterator = new ObserverIterator(observers);
                            observers.iterators.put(iterator, Boolean.FALSE);
                            if (iterator.hasNext()) {
                                ((Map.Entry) iterator.next()).getValue().getClass();
                                RemoteDataLoader.throwClassCast();
                                return;
                            }
                        } while (liveValue.dispatchInvalidated);
                        liveValue.dispatching = false;
                        return;
                    }
                    // A dispatch is already running, so it is flagged to repeat with the new value
                    // instead of nesting.
                    liveValue.dispatchInvalidated = true;
                } else {
                    Errors.illegalState("Cannot invoke setValue on a background thread");
                }
                return;
            }
            default: {
                RepeatingTask task = (RepeatingTask) payload;
                long interval = task.intervalMillis;
                // An inactive task neither runs nor reschedules.
                if (task.active) {
                    try {
                        // Errors from the action go to errorHandler. Errors from the handler
                        // itself are swallowed, so rescheduling still happens.
                        try {
                            task.action.run();
                        } catch (RuntimeException | LinkageError e) {
                            try {
                                task.errorHandler.accept(e);
                            } catch (RuntimeException | LinkageError ignored) {
                            }
                        }
                    } finally {
                        // Schedule the next run while the task is still active
                        if (task.active) {
                            task.schedule(this, interval);
                        }
                    }
                }
                return;
            }
        }
    }
}
