package unnamed;

/**
 * A queued station found in the logbook: QsoQueueManager.applyLogbookMatch hands it to every
 * queued entry of that call. timestamp is when the matching QSO was logged; 0 or less when the
 * log did not say, and the queue then stamps the match with its own clock.
 */
public final class LogbookMatch {
    public final long timestamp;

    public LogbookMatch(long timestamp) {
        this.timestamp = timestamp;
    }
}
