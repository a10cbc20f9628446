package unnamed;

/** Records a named lifecycle event for diagnostics. */
public interface EventRecorder {
    void log(String event);
}
