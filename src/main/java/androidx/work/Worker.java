package androidx.work;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.Result;

/**
 * A unit of background work that runs synchronously on WorkManager's background thread. The app's
 * workers override doWork and read their application context from mAppContext.
 */
public abstract class Worker {
    /** Stop reason while the work has not been stopped. */
    public static final int STOP_REASON_NOT_STOPPED = -256;

    public final Context mAppContext;
    public final WorkerParameters mWorkerParams;
    /** The stop reason; it is set once, by the first stop (compareAndSet from -256). */
    public final AtomicInteger c = new AtomicInteger(STOP_REASON_NOT_STOPPED);

    public Worker(Context appContext, WorkerParameters workerParams) {
        if (appContext == null) {
            throw new IllegalArgumentException("Application Context is null");
        }
        if (workerParams == null) {
            throw new IllegalArgumentException("WorkerParameters is null");
        }
        this.mAppContext = appContext;
        this.mWorkerParams = workerParams;
    }

    /** Does the work on the calling thread and says whether it succeeded or should be retried. */
    public abstract Result doWork();

    /** The body of the background task that WorkManager runs for this worker: doWork itself. */
    public final Result a() {
        return doWork();
    }

    public final Context getApplicationContext() {
        return mAppContext;
    }

    public final WorkerParameters getWorkerParameters() {
        return mWorkerParams;
    }

    public final boolean isStopped() {
        return c.get() != STOP_REASON_NOT_STOPPED;
    }

    public final int getStopReason() {
        return c.get();
    }
}
