package unnamed;

/**
 * Records a named lifecycle event for diagnostics, then moves the owner's lifecycle on to the
 * state that the event leads to (DeferredTask2 delivers a handleLifecycleEvent this way).
 */
public interface EventRecorder {
    void log(String event);

    void advance(LifecycleState state);
}
