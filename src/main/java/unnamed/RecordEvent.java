package unnamed;

/**
 * An event about a stored record, as a RecordHandler receives it through ActionConsumer kind 5.
 */
public class RecordEvent {
}
