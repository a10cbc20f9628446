/*
 * Captures a StationRecord into final fields at one instant, so the values can be read later
 * without touching the live record. The constructor copies scalars directly and turns null strings
 * into empty ones through text. It evaluates busy against the supplied time and flattens the PSK
 * Reporter, POTA and SOTA spots into single strings, which are empty when the spot is absent. from
 * is the entry point and returns null for a null record.
 */
package app.belleto.app;

/** Immutable known-state snapshot suitable for asynchronous presentation. */
final class StationStateRow {
    final String callsign;
    final DigitalMode mode;
    final String state;
    final long lastHeardMillis;
    final int heardCount;
    final String grid;
    final String country;
    final String states;
    final boolean busy;
    final String busyWith;
    final long busyUntilMillis;
    final String lastRx;
    final String lastTx;
    final String psk;
    final String pota;
    final long lastPotaCqMillis;
    final String sota;
    final long lastSotaCqMillis;

    private StationStateRow(StationRecord record, long nowMillis) {
        callsign = text(record.callsign);
        mode = record.mode;
        state = text(record.stateLabel);
        lastHeardMillis = record.lastHeardMillis;
        heardCount = record.heardCount;
        grid = text(record.gridSquare);
        country = text(record.country);
        // statesText is stored as returned, without the null-to-empty mapping applied to the other
        // text fields.
        states = record.statesText();
        busy = record.isBusy(nowMillis);
        busyWith = text(record.busyWithCallsign);
        busyUntilMillis = record.busyUntilMillis;
        lastRx = text(record.lastRxMessage);
        lastTx = text(record.lastTxMessage);
        // Receiver callsign, locator and SNR text are joined by single spaces; the string stays
        // empty when there is no spot.
        psk = record.lastPskReporterSpot == null
                ? ""
                : record.lastPskReporterSpot.receiverCallsign
                + " " + record.lastPskReporterSpot.receiverLocator
                + " " + record.lastPskReporterSpot.snrText();
        pota = record.activePotaSpot == null ? "" : record.activePotaSpot.summary();
        lastPotaCqMillis = record.lastPotaCqMillis;
        sota = record.activeSotaSpot == null ? "" : record.activeSotaSpot.summary();
        lastSotaCqMillis = record.lastSotaCqMillis;
    }

    static StationStateRow from(StationRecord record, long nowMillis) {
        return record == null ? null : new StationStateRow(record, nowMillis);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
