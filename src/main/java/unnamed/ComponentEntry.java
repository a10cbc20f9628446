package unnamed;

/**
 * A saved-state handle as LifecycleAttachment keeps it under its key: state is the handle's map
 * (RadioOperatingController built from a Map: first the values, second the providers per key,
 * fifth the handle's own saved-state provider, a MapAccessor of kind 1).
 */
public final class ComponentEntry {
    public final RadioOperatingController state;

    public ComponentEntry(RadioOperatingController state) {
        this.state = state;
    }
}
