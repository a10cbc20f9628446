/*
 * Exposes one log tag derived from the name "WorkerFactory".
 */
package unnamed;

public abstract class WorkerLogs {
    public static final String TAG = TaggedLogger.tagFor("WorkerFactory");
}
