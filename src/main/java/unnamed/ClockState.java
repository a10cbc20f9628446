/*
 * Records time observations and, when a settings store is attached, writes them through and
 * prefers stored values on read. update checks its input, replaces primaryTime and resets
 * secondaryTime and fallbackTime to INVALID_TIME. It then marks sources 2, 4 and 3 as newer in
 * memory, persists, and clears those marks only if the write succeeds. Each synchronized getter
 * passes a source code and one memory field to effectiveTime. effectiveTime consults the store
 * only for a source whose flag is clear, and returns the memory field when there is no store, the
 * stored value is null or invalid, or the read throws.
 */
package unnamed;

/**
 * Keeps four time observations in memory. When a SettingsStore is set, reads prefer the persisted value
 * for any source whose flag is clear.
 */
public final class ClockState {
    /**
     * Built with zero times and source -1, values that the static isValid check rejects.
     */
    public static final TimeObservation INVALID_TIME = new TimeObservation(0, 0, -1);
    /**
     * Copied into a local before use, so a concurrent reassignment cannot swap the store between
     * the null check and the call.
     */
    public volatile SettingsStore settingsStore;
    public volatile TimeObservation primaryTime;
    public volatile TimeObservation latestTime;
    public volatile TimeObservation secondaryTime;
    public volatile TimeObservation fallbackTime;
    public boolean isTimeFromCache = false;
    public boolean isTimeFromRemote = false;
    public boolean isTimeFromPeer = false;
    public boolean isTimeFromNetwork = false;

    public synchronized void update(int source, long newTimeMs, long newRefNs) {
        if (!isValid(source, newTimeMs, newRefNs)) {
            return;
        }

        primaryTime = new TimeObservation(newTimeMs, newRefNs, source);
        secondaryTime = fallbackTime = INVALID_TIME;
        // The flags are raised before the write, so after a failed write, reads of these sources
        // keep returning memory rather than an older stored value.
        setFlags(true, 2, 4, 3);

        SettingsStore store = settingsStore;
        if (store != null) {
            try {
                store.saveNetworkTime(source, newTimeMs, newRefNs);
            } catch (RuntimeException e) {
                ClockController.logPersistenceError("Clock persistence write failed; retaining memory state.", e);
                // Returning here leaves the flags set, so memory stays authoritative for those
                // sources until a later write succeeds.
                return;
            } catch (LinkageError e) {
                ClockController.logPersistenceError("Clock persistence write failed; retaining memory state.", e);
                return;
            }
            // The store now matches memory, so the flags are cleared and later reads prefer the
            // stored value again.
            setFlags(false, 2, 4, 3);
        }
    }

    public final TimeObservation effectiveTime(int source, TimeObservation memorySource) {
        if (isForPersistentStorage(source)) {
            SettingsStore store = settingsStore;
            if (store != null) {
                try {
                    TimeObservation persistentTime = null;
                    switch (EnumSupport.ordinalOf(source)) {
                        case 0: persistentTime = store.getGpsTime(); break;
                        case 1: persistentTime = store.getNetworkTime(); break;
                        case 2: persistentTime = store.getDecodeTime(); break;
                        case 3: persistentTime = store.getManualTime(); break;
                    }
                    // A stored value counts only when it is non-null and valid; an ordinal outside
                    // 0 to 3 leaves it null, so memory is returned.
                    return persistentTime != null && persistentTime.isValid()
                            ? persistentTime
                            : memorySource;
                } catch (RuntimeException e) {
                    ClockController.logPersistenceError("Clock persistence read failed; retaining memory state.", e);
                    return memorySource;
                } catch (LinkageError e) {
                    ClockController.logPersistenceError("Clock persistence read failed; retaining memory state.", e);
                    return memorySource;
                }
            }
        }

        return memorySource;
    }

    // A set flag means the in-memory value is newer than the persisted one.
    private boolean isForPersistentStorage(int source) {
        switch (EnumSupport.ordinalOf(source)) {
            case 0: return !isTimeFromCache;
            case 1: return !isTimeFromRemote;
            case 2: return !isTimeFromPeer;
            case 3: return !isTimeFromNetwork;
        }
        // An unrecognised ordinal never consults the store.
        return false;
    }

    public final void setFlags(boolean value, int... sources) {
        for (int source : sources) {
            switch (EnumSupport.ordinalOf(source)) {
                case 0: isTimeFromCache = value; break;
                case 1: isTimeFromRemote = value; break;
                case 2: isTimeFromPeer = value; break;
                case 3: isTimeFromNetwork = value; break;
            }
        }
    }

    /**
     * Example: (1, 1000, 5) passes, while (0, 1000, 0) fails because newRefNs is not positive.
     */
    public static boolean isValid(int source, long newTimeMs, long newRefNs) {
        return newTimeMs > 0 && newRefNs > 0 && source >= 0;
    }

    /**
     * The getters pair source codes with fields in ways the names don't suggest. getPrimary reads
     * latestTime, which update does not assign, and getFallback returns primaryTime or its stored
     * counterpart.
     */
    public synchronized TimeObservation getLatest() {
        return effectiveTime(3, secondaryTime);
    }

    public synchronized TimeObservation getPrimary() {
        return effectiveTime(1, latestTime);
    }

    public synchronized TimeObservation getSecondary() {
        return effectiveTime(4, fallbackTime);
    }

    public synchronized TimeObservation getFallback() {
        return effectiveTime(2, primaryTime);
    }
}
