/*
 * Merges bursts of value updates into a single main-thread post. setValue stores the newest value
 * under lock and posts postTask only when the slot held NOT_SET before the write. Any further call
 * made before the slot returns to NOT_SET just replaces the value and posts nothing.
 */
package unnamed;

import android.os.Looper;

/**
 * Holds the latest value and posts a main-thread dispatch when a value arrives while none is pending.
 */
public final class MainThreadValue {
    /**
     * Sentinel for "no undelivered value"; it is compared by identity, so it can never equal a
     * caller's value.
     */
    public static final Object NOT_SET = new Object();
    public boolean pending;
    public final EntryChain observers = new EntryChain();
    public boolean posted;
    public volatile Object value;
    public final Object lock = new Object();
    public final DispatchRunnable2 postTask;
    public volatile Object initial;

    public MainThreadValue() {
        StatusState disabled = BooleanResults.FALSE;
        this.value = NOT_SET;
        this.postTask = new DispatchRunnable2(0, this);
        this.initial = disabled;
    }

    public final void setValue(Object value) {
        boolean firstNotification;
        synchronized (this.lock) {
            // The read and the write share one lock, so of two racing first callers exactly one
            // sees NOT_SET and posts.
            firstNotification = this.value == NOT_SET;
            this.value = value;
        }
        if (!firstNotification) {
            return;
        }
        AppSingleton instance = AppSingleton.getInstance();
        DispatchRunnable2 task = this.postTask;
        BackgroundExecutor executor = instance.cache;
        // Main-thread handler is created lazily under the executor's lock.
        if (executor.handler == null) {
            Object executorLock = executor.controller;
            synchronized (executorLock) {
                if (executor.handler == null) {
                    executor.handler = BackgroundExecutor.createAsyncHandler(Looper.getMainLooper());
                }
            }
        }
        // The post happens outside this.lock, so setValue never holds both locks at once.
        executor.handler.post(task);
    }
}
