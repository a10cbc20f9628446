package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A station to call or answer, taken from its queue entry at one moment. The entry itself keeps
 * changing as decodes arrive, so the values are copied here and the message stays as it was when
 * the choice was made. Callers read the same values under several names (callsign, call,
 * callSign, name; operatorId, slot; snr; audioOffset, offsetHz, frequency).
 */
public final class CqMessage {
    /** Gives each message its own key, so two messages for the same call stay apart. */
    public static final AtomicLong KEYS = new AtomicLong();

    public final long key;
    public final RadioQso qso;
    public final String callsign;
    public final String call;
    public final String callSign;
    public final String name;
    public final FtMode mode;
    public final OperatorId operatorId;
    public final OperatorId slot;
    /** Serial of the exchange being resumed; 0 for a fresh call. */
    public final int serial;
    /** How many cycles the exchange was held before it is resumed; 0 for a fresh call. */
    public final int holdCount;
    /** Id of the transmission to resume, "" for none. */
    public final String transmissionText;
    /** Text saved for a resumed exchange, "" for none. */
    public final String savedKey;
    public final MessageType messageType;
    public final MessageType nextType;
    public final FrameKind kind;
    public final Candidate candidate;
    public final String text;
    public final String target;
    public final String comment;
    public final String rstSent;
    public final String rstReceived;
    public final String tags;
    public final String cachedState;
    public final double snr;
    public final int audioOffset;
    public final int offsetHz;
    public final int frequency;
    public final long timestamp;
    public final long startMillis;
    public final long heardSince;
    public final boolean confirmed;
    public final boolean synced;
    public final boolean acknowledged;
    public final boolean complete;
    public final boolean valid;

    public CqMessage(RadioQso qso) {
        this(qso, qso.ftMode, qso.operatorId, 0, "", "");
    }

    public CqMessage(RadioQso qso, FtMode mode, OperatorId operatorId, int serial, String transmissionText, String savedKey) {
        this(qso, mode, operatorId, serial, transmissionText, savedKey, spotOffset(qso));
    }

    private CqMessage(RadioQso qso, FtMode mode, OperatorId operatorId, int serial, String transmissionText,
            String savedKey, int audioOffset) {
        this.key = KEYS.incrementAndGet();
        this.qso = qso;
        this.callsign = qso.callsign;
        this.call = qso.callsign;
        this.callSign = qso.callsign;
        this.name = qso.callsign;
        this.mode = mode;
        this.operatorId = operatorId;
        this.slot = operatorId;
        this.serial = serial;
        this.holdCount = serial;
        this.transmissionText = transmissionText == null ? "" : transmissionText;
        this.savedKey = savedKey == null ? "" : savedKey;
        // The entry keeps the step of the exchange in mode and the frame's tier in messageType.
        this.messageType = qso.mode;
        this.nextType = qso.mode;
        this.kind = qso.messageType;
        Candidate spot = qso.latestSpot != null ? qso.latestSpot : qso.lastSpot;
        this.candidate = spot;
        this.text = spot == null ? (qso.lastText == null ? "" : qso.lastText) : spot.text;
        this.target = spot == null ? null : spot.target;
        this.comment = qso.comment;
        this.rstSent = qso.label;
        this.rstReceived = qso.notice;
        this.tags = qso.modeLabel;
        this.cachedState = RadioQso.modeLabel(qso.mode);
        this.snr = spot == null ? Double.NaN : spot.primaryScore;
        this.audioOffset = audioOffset;
        this.offsetHz = this.audioOffset;
        this.frequency = this.audioOffset;
        this.timestamp = spot == null ? qso.latestTimeMillis : spot.timestamp;
        this.startMillis = qso.lastSpotTime;
        this.heardSince = qso.lastHeardTime;
        this.confirmed = qso.hasReport;
        this.synced = qso.hasSignalReport;
        this.acknowledged = qso.hasAck;
        this.complete = qso.hasAck && qso.hasReport;
        this.valid = qso.callsign != null && !qso.callsign.isEmpty();
    }

    /** The audio offset (Hz) of the entry's latest spot; 0 without a spot. */
    private static int spotOffset(RadioQso qso) {
        Candidate spot = qso.latestSpot != null ? qso.latestSpot : qso.lastSpot;
        return spot == null ? 0 : spot.retries;
    }

    /**
     * The message shown for a call the operator placed by hand: callsign in mode and slot at
     * offsetHz, with no queue entry behind it.
     */
    public static CqMessage create(int offsetHz, FtMode mode, OperatorId slot, String callsign) {
        RadioQso qso = new RadioQso(callsign);
        qso.ftMode = mode;
        qso.operatorId = slot;
        return new CqMessage(qso, mode, slot, 0, "", "", offsetHz);
    }

    /** The message for a queue entry, or null when there is no entry. */
    public static CqMessage fromRadioQso(RadioQso qso) {
        return qso == null ? null : new CqMessage(qso);
    }

    public static CqMessage from(RadioQso qso) {
        return fromRadioQso(qso);
    }

    public static CqMessage of(RadioQso qso) {
        return fromRadioQso(qso);
    }

    /** A message for a logged contact that has no queue entry: only its call and mode are known. */
    public static CqMessage from(QsoRecord record) {
        if (record == null) {
            return null;
        }
        RadioQso qso = new RadioQso(record.callsign);
        qso.ftMode = record.mode;
        return new CqMessage(qso);
    }

    /** A copy of the entry as it was taken, so the session can change it without touching the queue. */
    public RadioQso toRadioQso() {
        return qso.copy();
    }

    public String caller() {
        return callsign;
    }

    @Override
    public String toString() {
        return "CqMessage(callsign=" + callsign + ", mode=" + mode + ", slot=" + operatorId + ", type=" + messageType + ")";
    }
}
