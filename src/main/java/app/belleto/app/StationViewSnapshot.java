/*
 * Copies the display fields of a StationRecord into final fields, so a station row can be drawn
 * without reading the live record. from passes each value straight through except three. The
 * worked-on-selected-band-and-mode flag comes from the caller, directedToMe is computed by the
 * record at copy time, and the PSK Reporter spot is condensed to a short text. The constructor
 * turns null strings into empty ones and a null message type into OTHER, so readers need no null
 * checks on those fields. mode and receiveSlot are stored as given and may be null.
 */
package app.belleto.app;

/**
 * Immutable, complete presentation of one typed station row.
 */
final class StationViewSnapshot {
    final String callsign;
    final long lastHeardMillis;
    final DigitalMode mode;
    final SlotParity receiveSlot;
    final double lastSnr;
    final double lastDtSeconds;
    final int audioFrequency;
    final String gridSquare;
    final String report;
    final FtxMessageType lastMessageType;
    final String lastMessage;
    final String lastTxMessage;
    final String stateLabel;
    final int retryFailures;
    final boolean workedToday;
    final boolean workedBefore;
    final boolean workedOnSelectedBandMode;
    final boolean directedToMe;
    final String pskReporterText;
    final long pskReporterMillis;

    private StationViewSnapshot(String callsign, long lastHeardMillis,
            DigitalMode mode, SlotParity receiveSlot, double lastSnr,
            double lastDtSeconds, int audioFrequency, String gridSquare,
            String report, FtxMessageType lastMessageType, String lastMessage,
            String lastTxMessage, String stateLabel, int retryFailures,
            boolean workedToday, boolean workedBefore,
            boolean workedOnSelectedBandMode, boolean directedToMe,
            String pskReporterText, long pskReporterMillis) {
        this.callsign = text(callsign);
        this.lastHeardMillis = lastHeardMillis;
        this.mode = mode;
        this.receiveSlot = receiveSlot;
        this.lastSnr = lastSnr;
        this.lastDtSeconds = lastDtSeconds;
        this.audioFrequency = audioFrequency;
        this.gridSquare = text(gridSquare);
        this.report = text(report);
        this.lastMessageType = lastMessageType == null
                ? FtxMessageType.OTHER : lastMessageType;
        this.lastMessage = text(lastMessage);
        this.lastTxMessage = text(lastTxMessage);
        this.stateLabel = text(stateLabel);
        this.retryFailures = retryFailures;
        this.workedToday = workedToday;
        this.workedBefore = workedBefore;
        this.workedOnSelectedBandMode = workedOnSelectedBandMode;
        this.directedToMe = directedToMe;
        this.pskReporterText = text(pskReporterText);
        this.pskReporterMillis = pskReporterMillis;
    }

    /**
     * Returns null for a null record rather than an empty snapshot, so callers must check the
     * result.
     */
    static StationViewSnapshot from(StationRecord record,
            boolean workedOnSelectedBandMode) {
        return record == null ? null : new StationViewSnapshot(
                record.callsign, record.lastHeardMillis, record.mode,
                record.receiveSlot, record.lastSnr, record.lastDtSeconds,
                record.audioFrequency, record.gridSquare, record.report,
                record.lastMessageType, record.lastMessage, record.lastTxMessage,
                record.stateLabel, record.retryFailures, record.workedToday,
                record.workedBefore, workedOnSelectedBandMode,
                record.isDirectedToMe(),
                pskReporterText(record.lastPskReporterSpot),
                record.lastPskReporterMillis);
    }

    /**
     * Starts with "PSK direct" and adds each non-empty part after a " · " separator: with an empty
     * locator and SNR text S the result is "PSK direct · S", and with both empty it is just "PSK
     * direct".
     */
    private static String pskReporterText(PskReporterSpot spot) {
        if (spot == null) return "";
        StringBuilder text = new StringBuilder("PSK direct");
        if (!spot.receiverLocator.isEmpty()) text.append(" · ").append(spot.receiverLocator);
        if (!spot.snrText().isEmpty()) text.append(" · ").append(spot.snrText());
        return text.toString();
    }

    private static String text(String value) { return value == null ? "" : value; }
}
