package unnamed;

/**
 * An owner of a lifecycle: provide() hands out its registry, which LifecycleHelper moves to each
 * state the activity reaches. Single abstract method, so a lambda can supply it.
 */
public interface Provider {
    LifecycleRegistry provide();
}
