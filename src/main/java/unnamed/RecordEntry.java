package unnamed;

/**
 * An entry of the logbook that belongs with an activation record (what RecordIndex.relatedEntries
 * finds for it). A RecordBatch carries such entries after their record; the batch's receiver reads
 * each entry as its own logbook type.
 */
public interface RecordEntry {
}
