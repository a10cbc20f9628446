package unnamed;

/**
 * The component class recorded under "classes_to_restore" so that it is created again, through
 * its no-argument constructor, when the activity is recreated.
 */
public final class RecreationTarget {

    public RecreationTarget() {
    }
}
