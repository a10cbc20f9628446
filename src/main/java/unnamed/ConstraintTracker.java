package unnamed;

/**
 * Holds only the log tag. The class is abstract and has no other members.
 */
public abstract class ConstraintTracker {

    public static final String tag = TaggedLogger.tagFor("ConstraintTracker");

}
