/*
 * Snapshot of a StationRecord's fields, built from a record, from a decoded spot, or from transmit
 * parameters alone, and turned back into a fresh mutable record by protocolRecord. Null strings
 * become empty and a null message type becomes OTHER, so a target never carries null text.
 * directedToMe and exchangeEvidence are captured from the record's methods, not copied from raw
 * fields.
 */
package app.belleto.app;

/**
 * Immutable copy of a station record's fields.
 */
final class QsoTarget {
    final String callsign;
    final long lastHeardMillis;
    final DigitalMode mode;
    final SlotParity receiveSlot;
    final double lastSnr;
    final int audioFrequency;
    final String gridSquare;
    final String report;
    final FtxMessageType lastMessageType;
    final String lastMessage;
    final String lastCqMessage;
    final String stateLabel;
    final int retryFailures;
    final boolean directedToMe;
    final boolean exchangeEvidence;

    private QsoTarget(StationRecord source) {
        callsign = nonNull(source.callsign);
        lastHeardMillis = source.lastHeardMillis;
        mode = source.mode;
        receiveSlot = source.receiveSlot;
        lastSnr = source.lastSnr;
        audioFrequency = source.audioFrequency;
        gridSquare = nonNull(source.gridSquare);
        report = nonNull(source.report);
        lastMessageType = source.lastMessageType == null
                ? FtxMessageType.OTHER : source.lastMessageType;
        lastMessage = nonNull(source.lastMessage);
        lastCqMessage = nonNull(source.lastCqMessage);
        stateLabel = nonNull(source.stateLabel);
        retryFailures = source.retryFailures;
        directedToMe = source.isDirectedToMe();
        exchangeEvidence = source.hasQsoExchangeEvidence();
    }

    static QsoTarget from(StationRecord source) {
        // A null record yields a null target, so callers must check the result.
        return source == null ? null : new QsoTarget(source);
    }

    /**
     * A null spot, or one without a callsign, yields null. Otherwise a temporary record absorbs
     * the spot through updateFrom, so spot and record targets pass through the same constructor.
     */
    static QsoTarget from(DecodedSpot source) {
        if (source == null || source.callsign == null) return null;
        StationRecord copy = new StationRecord(source.callsign);
        copy.updateFrom(source);
        return new QsoTarget(copy);
    }

    /**
     * Only the callsign, mode, receive slot and audio frequency are set; every other field keeps
     * StationRecord's defaults.
     */
    static QsoTarget transmit(String callsign,
                              DigitalMode mode,
                              SlotParity receiveSlot,
                              int audioFrequency) {
        StationRecord copy = new StationRecord(nonNull(callsign));
        copy.mode = mode;
        copy.receiveSlot = receiveSlot;
        copy.audioFrequency = audioFrequency;
        return new QsoTarget(copy);
    }

    /** Builds a fresh mutable record from this target's fields. */
    StationRecord protocolRecord() {
        StationRecord copy = new StationRecord(callsign);
        copy.lastHeardMillis = lastHeardMillis;
        copy.mode = mode;
        copy.receiveSlot = receiveSlot;
        copy.lastSnr = lastSnr;
        copy.audioFrequency = audioFrequency;
        copy.gridSquare = gridSquare;
        copy.report = report;
        copy.lastMessageType = lastMessageType;
        copy.lastMessage = lastMessage;
        copy.lastCqMessage = lastCqMessage;
        copy.stateLabel = stateLabel;
        copy.retryFailures = retryFailures;
        copy.hasQsoExchangeEvidence = exchangeEvidence;
        // directedToMe is carried back as lastDirectedToMeMillis, and lastHeardMillis is set to
        // the same value. Math.max keeps the stamp positive: a lastHeard of 0 sets both fields to
        // 1.
        if (directedToMe) {
            copy.lastDirectedToMeMillis = Math.max(1L, lastHeardMillis);
            copy.lastHeardMillis = copy.lastDirectedToMeMillis;
        }
        return copy;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
