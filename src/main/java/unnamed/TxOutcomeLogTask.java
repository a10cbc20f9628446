/*
 * Applies two updates to the same logbook event, one with the callsign and one with the
 * formatter's timing line for the frequency. It writes a file log line only when either update
 * reports false and the outcome was not successful.
 */
package unnamed;

/*
 * Records the TX outcome of a QSO and logs when no retained transaction was found for it.
 */
public final class TxOutcomeLogTask implements Runnable {

    public final LogbookManager store;

    public final String txId;

    public final long timestamp;

    public final String callsign;

    public final TxTrace formatter;

    public final long frequency;

    public final boolean successful;

    public final MainActivityBridge log;

    public TxOutcomeLogTask(LogbookManager store, String txId, long timestamp, String callsign, TxTrace formatter, long frequency, boolean successful, MainActivityBridge log) {
        this.store = store;
        this.txId = txId;
        this.timestamp = timestamp;
        this.callsign = callsign;
        this.formatter = formatter;
        this.frequency = frequency;
        this.successful = successful;
        this.log = log;
    }

    @Override
    public final void run() {
        LogbookManager qslMgr = this.store;
        long eventId = this.timestamp;
        String entryId = this.txId;
        boolean markedWorked = qslMgr.updateEvent(eventId, entryId, this.callsign);
        // The second update runs even when the first one returned false.
        boolean markedSeen = qslMgr.updateEvent(eventId, entryId, this.formatter.toTimingLine(this.frequency));
        // A failed update on a successful outcome is not logged.
        if (!markedWorked || !markedSeen) {
            if (!this.successful) {
                String logText = "QSO TX outcome had no retained transaction: id=".concat(entryId);
                this.log.logInfoToFile(logText);
            }
        }
    }
}
