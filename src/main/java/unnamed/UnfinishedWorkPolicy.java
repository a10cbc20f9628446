/*
 * Holds the listener's log tag and a one-hour stale age.
 */
package unnamed;

public abstract class UnfinishedWorkPolicy {
    public static final String TAG = TaggedLogger.tagFor("UnfinishedWorkListener");

    public static final long STALE_AGE_MS = 60L * 60L * 1000L;

}
