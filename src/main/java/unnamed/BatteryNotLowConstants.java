/*
 * Holds one log tag, built once through TaggedLogger.tagFor.
 */
package unnamed;

public abstract class BatteryNotLowConstants {

    public static final String TAG = TaggedLogger.tagFor("BatteryNotLowTracker");
}
