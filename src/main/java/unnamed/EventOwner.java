package unnamed;

/** Something with a lifecycle (an activity or other component): the source of lifecycle events. */
public interface EventOwner {
    LifecycleRegistry getLifecycle();
}
