/*
 * Names a receive window so that it can key hashed collections; two keys are equal exactly when
 * both mode and start match, and the hash agrees with that equality.
 */
package unnamed;

/** Names one receive window: the digital mode and the UTC millisecond the window starts. */
public final class WindowKey {
    public final FtMode mode;
    public final long startMs;

    public WindowKey(FtMode mode, long startMs) {
        this.mode = mode;
        this.startMs = startMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WindowKey)) {
            return false;
        }
        WindowKey that = (WindowKey) other;
        return mode == that.mode && startMs == that.startMs;
    }

    @Override
    public int hashCode() {
        // A null mode hashes as 0; a mode hashing to 5 with startMs 0 gives 5 * 31 + 0 = 155.
        return (mode == null ? 0 : mode.hashCode()) * 31 + Long.hashCode(startMs);
    }

    @Override
    public String toString() {
        return mode + "@" + startMs;
    }
}
