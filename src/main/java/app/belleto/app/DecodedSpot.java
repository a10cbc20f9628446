/*
 * Immutable record of one decoded or locally sent message: timing, signal figures, audio
 * frequency, slot parity, parsed callsigns, grid and report, plus how it was decoded and a
 * confidence. The non-private constructors fill in defaults and pass everything to one private
 * constructor, which normalizes the decode method and the confidence. localTransmission builds the
 * app's own sent messages through that same constructor. Suspect status, receive parity and
 * message type are worked out on each call rather than stored.
 */
package app.belleto.app;

import java.util.Locale;

final class DecodedSpot {
    final DigitalMode mode;
    final long timestampMillis;
    final double snr;
    final double timeOffset;
    final int audioFrequency;
    final String message;
    final SpotKind kind;
    final SlotParity txSlotParity;
    final String callsign;
    final String addressedCallsign;
    final String gridSquare;
    final String report;
    // How this message was recovered. Suspect methods and low confidence
    // mark the spot as suspect.
    final DecodeMethod decodeMethod;
    /**
     * Always within 0.0..1.0 after construction; values below 0.75 make the spot suspect.
     */
    final double confidence;
    // A transmission made by this app rather than a receiver decode.
    final boolean locallyTransmitted;

    DecodedSpot(DigitalMode mode, long timestampMillis, double snr,
                double timeOffset, int audioFrequency, String message,
                SpotKind kind, SlotParity txSlotParity, String callsign,
                String addressedCallsign, String gridSquare, String report) {
        // Defaults to method BP with confidence 1.0 and marks the spot as received, not sent.
        this(mode, timestampMillis, snr, timeOffset, audioFrequency,
                message, kind, txSlotParity, callsign, addressedCallsign,
                gridSquare, report, DecodeMethod.BP, 1.0, false);
    }

    DecodedSpot(DigitalMode mode, long timestampMillis, double snr,
                double timeOffset, int audioFrequency, String message,
                SpotKind kind, SlotParity txSlotParity, String callsign,
                String addressedCallsign, String gridSquare, String report,
                DecodeMethod decodeMethod) {
        // Without an explicit confidence, a suspect method gets 0.62, below isSuspect()'s 0.75
        // threshold, and any other method gets 1.0; a null method gets 1.0 here and is replaced by
        // BP below.
        this(mode, timestampMillis, snr, timeOffset, audioFrequency,
                message, kind, txSlotParity, callsign, addressedCallsign,
                gridSquare, report, decodeMethod,
                decodeMethod != null && decodeMethod.suspect ? 0.62 : 1.0,
                false);
    }

    DecodedSpot(DigitalMode mode, long timestampMillis, double snr,
                double timeOffset, int audioFrequency, String message,
                SpotKind kind, SlotParity txSlotParity, String callsign,
                String addressedCallsign, String gridSquare, String report,
                DecodeMethod decodeMethod, double confidence) {
        this(mode, timestampMillis, snr, timeOffset, audioFrequency,
                message, kind, txSlotParity, callsign, addressedCallsign,
                gridSquare, report, decodeMethod, confidence, false);
    }

    private DecodedSpot(DigitalMode mode, long timestampMillis, double snr,
                double timeOffset, int audioFrequency, String message,
                SpotKind kind, SlotParity txSlotParity, String callsign,
                String addressedCallsign, String gridSquare, String report,
                DecodeMethod decodeMethod, double confidence,
                boolean locallyTransmitted) {
        this.mode = mode;
        this.timestampMillis = timestampMillis;
        this.snr = snr;
        this.timeOffset = timeOffset;
        this.audioFrequency = audioFrequency;
        this.message = message;
        this.kind = kind;
        this.txSlotParity = txSlotParity;
        this.callsign = callsign;
        this.addressedCallsign = addressedCallsign;
        this.gridSquare = gridSquare;
        this.report = report;
        // A null method becomes BP, so decodeMethod is never null and isSuspect() can read its
        // flag directly.
        this.decodeMethod = decodeMethod == null ? DecodeMethod.BP : decodeMethod;
        // NaN and infinite confidence become 0.0, which marks the spot suspect; finite values are
        // clamped, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0.
        this.confidence = Double.isFinite(confidence)
                ? Math.max(0.0, Math.min(1.0, confidence)) : 0.0;
        this.locallyTransmitted = locallyTransmitted;
    }

    static DecodedSpot localTransmission(DigitalMode mode, long timestampMillis,
                                         int audioFrequency, String message,
                                         SlotParity txSlotParity, String myCallsign,
                                         String targetCallsign) {
        String text = message == null ? "" : message.trim();
        String target = DecodeVisibility.normalize(targetCallsign);
        // Kind comes from the text first. A message starting with "CQ " in any case is CQ, even
        // when a target is given, e.g. "cq K1ABC FN42". Otherwise it is DIRECTED when the
        // normalized target is non-empty, and OTHER when it is empty.
        SpotKind kind = text.toUpperCase(Locale.US).startsWith("CQ ")
                ? SpotKind.CQ
                : (target.isEmpty() ? SpotKind.OTHER : SpotKind.DIRECTED);
        // Own transmissions carry no SNR, time offset, grid or report, use myCallsign as sender,
        // and are fixed at BP with full confidence.
        return new DecodedSpot(mode, timestampMillis, 0.0, 0.0,
                audioFrequency, text, kind, txSlotParity, myCallsign,
                target.isEmpty() ? null : target, null, null,
                DecodeMethod.BP, 1.0, true);
    }

    // The receive slot is the opposite of the slot this spot was
    // transmitted in.
    SlotParity rxSlotParity() {
        return txSlotParity.opposite();
    }

    FtxMessageType messageType() {
        // Classified from the whole spot on each call; nothing is cached.
        return FtxMessageType.from(this);
    }

    boolean isSuspect() {
        // Either condition is enough: a spot with confidence 0.70 is suspect whatever its method,
        // while one at 0.80 is suspect only if its method is flagged.
        return decodeMethod.suspect || confidence < 0.75;
    }

    // Returns a copy of this spot with a different decode method.
    DecodedSpot withDecodeMethod(DecodeMethod method) {
        // Keeps the current confidence instead of re-deriving it from the new method, so the 0.62
        // default is not applied here. A suspect method still marks the spot through its own flag,
        // and a null method falls back to BP.
        return new DecodedSpot(mode, timestampMillis, snr, timeOffset,
                audioFrequency, message, kind, txSlotParity, callsign,
                addressedCallsign, gridSquare, report, method, confidence,
                locallyTransmitted);
    }
}
