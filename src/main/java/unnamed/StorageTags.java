/*
 * Holds one shared tag string, computed once by TaggedLogger.tagFor at class load.
 */
package unnamed;

public abstract class StorageTags {

    public static final String TAG = TaggedLogger.tagFor("StorageNotLowTracker");
}
