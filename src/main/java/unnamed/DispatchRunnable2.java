/*
 * Runnable with two jobs, picked by kind. Kind 0 applies the latest value posted to a
 * MainThreadValue on the main thread, taking it under the value's lock and walking its observers.
 * Other kinds run a DelayedRunner's action and repost this same runnable while the runner stays
 * scheduled, so it repeats at the runner's minimum delay.
 */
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
        // Kind 0 applies a posted MainThreadValue; any other kind runs a DelayedRunner.
        switch (kind) {
            case 0: {
                MainThreadValue liveValue = (MainThreadValue) payload;
                Object pending;
                // The value is taken and reset to NOT_SET under the lock, so each posted value is
                // applied once and a later post starts from an empty slot.
                synchronized (liveValue.lock) {
                    pending = liveValue.value;
                    liveValue.value = MainThreadValue.NOT_SET;
                }
                AppSingleton.getInstance().getClass();
                // Posted values may only be applied on the main thread
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    liveValue.initial = pending;
                    // pending guards against re-entry: a dispatch that arrives during the observer
                    // loop only sets posted, which makes the running loop go round again.
                    if (!liveValue.pending) {
                        liveValue.pending = true;
                        do {
                            liveValue.posted = false;
                            EntryChain observers = liveValue.observers;
                            observers.getClass();
                            LinkedEntryIterator iterator = new LinkedEntryIterator(observers);
                            observers.iterators.put(iterator, Boolean.FALSE);
                            if (iterator.hasNext()) {
                                ((Map.Entry) iterator.next()).getValue().getClass();
                                RemoteDataLoader.throwClassCast();
                                return;
                            }
                        } while (liveValue.posted);
                        liveValue.pending = false;
                        return;
                    }
                    liveValue.posted = true;
                } else {
                    Errors.illegalState("Cannot invoke setValue on a background thread");
                }
                return;
            }
            default: {
                DelayedRunner task = (DelayedRunner) payload;
                // The delay is read before the action runs, so the repost uses the minDelay in
                // effect when this run started.
                long interval = task.minDelay;
                if (task.scheduled) {
                    try {
                        try {
                            // Errors from the action go to errorHandler, and errors from the
                            // handler are dropped, so the finally block still reposts.
                            task.action.run();
                        } catch (RuntimeException | LinkageError e) {
                            try {
                                task.errorHandler.accept(e);
                            } catch (RuntimeException | LinkageError ignored) {
                            }
                        }
                    } finally {
                        // Schedule the next run while the task is still active
                        if (task.scheduled) {
                            // Reposting this runnable keeps the cycle going until scheduled turns
                            // false.
                            task.postWithDelay(this, interval);
                        }
                    }
                }
                return;
            }
        }
    }
}
