/*
 * Submits a background persistence task for the current operation, but only while the persister is
 * in phase 1 and the given id is still the current one. The id and phase checks are made under the
 * object lock. The lock is released before the task is handed to the state store's host, so the
 * submit itself runs unlocked. If the submit fails, the pending flag for that operation is cleared
 * and the failure is logged.
 */
package unnamed;

/** Queues operating state persistence, guarded by the current operation id. */
public final class OperatingStatePersister {
    public final StateExporter stateStore;
    public final TaskRunner2 radioPort;
    public final StateExporter fallbackStore;
    public final ActionDispatcher logger;
    public int phase = 1;
    public long operationId;
    public long persistedAt;
    public ActivityLog lastState;
    public long lastWriteMillis;
    public boolean persistPending;

    public OperatingStatePersister(
            StateExporter stateStore,
            TaskRunner2 radioPort,
            StateExporter fallbackStore,
            ActionDispatcher logger) {
        this.stateStore = stateStore;
        this.radioPort = radioPort;
        this.fallbackStore = fallbackStore;
        this.logger = logger;
    }

    /**
     * Returns the trimmed message, or the class's simple name when the message is null or blank.
     */
    public static String describeError(Throwable throwable) {
        String message = throwable.getMessage();
        return message != null && !message.trim().isEmpty()
                ? message.trim()
                : throwable.getClass().getSimpleName();
    }

    public void persistOperation(long pendingOperationId) {
        synchronized (this) {
            // A stale id or any other phase means a newer operation or a state change took over,
            // so nothing is queued.
            if (phase != 1 || operationId != pendingOperationId) {
                return;
            }
        }
        try {
            LogbookManager host = stateStore.host;
            BackgroundTask2 callback =
                    new BackgroundTask2(
                            this, pendingOperationId, 6);
            // The callback carries the operation id so the background work can be matched to the
            // operation that queued it.
            host.runInBackground(callback);
            return;
        } catch (RuntimeException | LinkageError exception) {
            synchronized (this) {
                // Clears the pending flag only if no newer operation replaced this id while the
                // submit was failing.
                if (operationId == pendingOperationId) {
                    persistPending = false;
                }
                // After a phase change the failure is dropped silently instead of being logged.
                if (phase != 1) {
                    return;
                }
            }
            String message =
                    "Operating state persistence queue failed: "
                            + describeError(exception);
            // Logging failures are swallowed so a broken logger cannot escape from
            // persistOperation.
            try {
                ((MainActivityBridge) logger.target).logByKind(message);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }
}
