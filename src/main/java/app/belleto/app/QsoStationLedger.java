/*
 * Thin facade over StationBook that records each step of a QSO exchange under a station key:
 * begin, checkpoint, transmission, suspend, resume and completion, plus the retry-limit,
 * pending-completion and worked-today flags. Every method forwards to a single StationBook call
 * except completeLate, which makes two.
 */
package app.belleto.app;

final class QsoStationLedger {
    private final StationBook stations;

    QsoStationLedger(StationBook stations) {
        // A null book is replaced by a new private StationBook, so methods need no null checks;
        // updates then go to a book no other object holds.
        this.stations = stations == null ? new StationBook() : stations;
    }

    void checkpoint(String key,
                    QsoController qso,
                    long timestampMillis) {
        stations.checkpointExchange(key, qso, timestampMillis);
    }

    void suspend(String key,
                 QsoController qso,
                 long timestampMillis,
                 String reason) {
        stations.suspendExchange(key, qso, timestampMillis, reason);
    }

    /**
     * Returns the operating mode the station book reports for the resumed exchange.
     */
    OperatingMode resumeTarget(QsoTarget target,
                               DigitalMode mode,
                               QsoController qso,
                               long timestampMillis) {
        return stations.resumeExchangeTarget(target, mode, qso, timestampMillis);
    }

    void begin(String key,
               OperatingMode sourceRole,
               DigitalMode mode,
               long frequencyHz,
               ActivitySession activity,
               long timestampMillis,
               QsoController qso) {
        stations.beginExchange(key, sourceRole, mode, frequencyHz,
                activity, timestampMillis, qso);
    }

    void markTransmitted(String key,
                         String message,
                         long timestampMillis,
                         QsoController qso) {
        stations.markTransmitted(key, message, timestampMillis, qso);
    }

    void complete(String key,
                  QsoLogEntry entry,
                  QsoController qso,
                  long timestampMillis) {
        stations.completeExchange(key, entry, qso, timestampMillis);
    }

    /**
     * Completes an exchange from a log entry alone, with no live controller. It is keyed by the
     * entry's callsign and timestamped with the QSO end time, and then marks the reply complete. A
     * null entry is ignored.
     */
    void completeLate(QsoLogEntry entry) {
        if (entry == null) return;
        stations.completeExchange(entry.callsign, entry, null, entry.qsoEndMillis);
        stations.completeReply(entry.callsign);
    }

    void completeReply(String key) {
        stations.completeReply(key);
    }

    void markRetryExhausted(String key) {
        stations.markRetryLimit(key);
    }

    void clearRetryExhausted(String key) {
        stations.clearRetryLimit(key);
    }

    void markCompletionPending(String key) {
        stations.markPendingCompletion(key);
    }

    void clearCompletionPending(String key) {
        stations.clearPendingCompletion(key);
    }

    void markWorked(String key, long timestampMillis) {
        stations.markWorkedToday(key, timestampMillis);
    }
}
