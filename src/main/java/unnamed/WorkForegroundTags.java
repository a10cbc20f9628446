/*
 * Holds one logging tag, built once by TaggedLogger.tagFor when the class loads.
 */
package unnamed;

public abstract class WorkForegroundTags {

    public static final String TAG = TaggedLogger.tagFor("WorkForegroundRunnable");
}
