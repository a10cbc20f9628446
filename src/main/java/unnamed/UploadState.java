package unnamed;

/**
 * The PSK Reporter upload queue as the uploader last left it: how many reports wait to be sent
 * and the wall-clock time from which the next attempt may run (0 for no wait).
 */
public final class UploadState {
    public final int pendingCount;
    public final long retryAtMillis;

    public UploadState(int pendingCount, long retryAtMillis) {
        this.pendingCount = pendingCount;
        this.retryAtMillis = retryAtMillis;
    }

    /** Reports are waiting and the retry time has been reached. */
    public boolean isRetryDue(long nowMillis) {
        return pendingCount > 0 && nowMillis >= retryAtMillis;
    }

    @Override
    public String toString() {
        return "UploadState(pendingCount=" + pendingCount + ", retryAtMillis=" + retryAtMillis + ")";
    }
}
