package unnamed;

/**
 * Takes a record event with the context it was queued with (ActionConsumer kind 5 hands both on
 * when the event arrives).
 */
public interface RecordHandler {
    void handle(Object context, RecordEvent event);
}
