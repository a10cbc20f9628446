/*
 * Synchronized timing window for an FT mode. arm sets the mode, repeat count and expiry, and reset
 * clears them.
 */
package unnamed;

public final class WindowHolder {
    public FtMode mode;
    public long expiresAt;
    public int repeat;

    public final long arm(FtMode mode, long start, int repeatCount) {
        synchronized (this) {
            // A null mode or a negative start leaves the state unchanged and returns -1.
            if (mode == null || start < 0L) {
                return -1L;
            }
            this.mode = mode;
            // A repeat count of 0 becomes 1; start 1000 with a 15000 ms timeout expires at 16000.
            this.repeat = repeatCount == 0 ? 1 : repeatCount;
            this.expiresAt = start + mode.timeoutMs;
            return this.expiresAt;
        }
    }

    public final synchronized void reset() {
        this.expiresAt = -1L;
        this.mode = null;
        this.repeat = 1;
    }

}
