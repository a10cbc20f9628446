package unnamed;

/** Observer of a LifecycleRegistry, told of each event its owner goes through. */
public interface LifecycleListener {
    void onStateChanged(EventOwner owner, LifecycleEvent event);
}
