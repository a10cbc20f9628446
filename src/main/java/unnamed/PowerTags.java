/*
 * Holds one shared log tag, built once by TaggedLogger.tagFor.
 */
package unnamed;

public abstract class PowerTags {

    public static final String TAG = TaggedLogger.tagFor("BatteryChrgTracker");
}
