/*
 * Holds one logging tag constant, computed by TaggedLogger.tagFor when the class loads.
 */
package unnamed;

public abstract class ReceiverTags {
    public static final String TRACKER_TAG = TaggedLogger.tagFor("BrdcstRcvrCnstrntTrckr");
}
