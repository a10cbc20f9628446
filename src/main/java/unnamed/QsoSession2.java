/*
 * Holds one QSO exchange. It keeps fixed fields taken from an Activation at construction, a
 * history of timestamped records capped at 192, a set of recent receive keys, and the mutable
 * progress snapshot, state and times. create restores a saved session, observeReceived records
 * each decoded message and may advance a suspended session's progress through a QsoSession3, and
 * isAwaitingMessage with matchesReply decide whether a reply belongs to a suspended session. In
 * this class records enter the history only through addRecord, which drops empty texts, immediate
 * repeats and the oldest entry past the cap.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** One QSO conversation with its recent message history and exchange progress. */
public final class QsoSession2 {
    public final String id, label, note; public final CallDirection role; public final FtMode mode;
    public final long startTime, minTime, frequency; public final MessageMode settings; public final ProgramId activation;
    public final List<String> tags; public final boolean fromDefault;
    public final Activation activity;
    public final ArrayList<SpotRecord5> history = new ArrayList<>();
    public final LinkedHashSet<String> recentRxKeys = new LinkedHashSet<>();
    /**
     * updateProgress leaves COMPLETED alone, but advance can set IN_PROGRESS again.
     */
    public ProgressState2 state = ProgressState2.IN_PROGRESS;
    public OperatorProfile progress; public QsoRecord2 logEntry; public long latestRxTime, lastTime; public boolean pending;
    private static final int MAX_HISTORY = 192;
    private static final int MAX_RECENT_RX = 192;
    /**
     * Outside these bounds an RX_METRICS value is written as NA.
     */
    private static final double RX_METRIC_MAX_DT_SECONDS = 100d;
    private static final int RX_METRIC_MAX_AUDIO_HZ = 12_000;
    private static final double RX_METRIC_MAX_SIGNAL_DB = 100d;
    public QsoSession2(String id, CallDirection role, FtMode mode, long startTime,
            Activation activation, long minimumTxTime, OperatorProfile restoredProgress) {
        this(id, role, mode, 0L, startTime, activation, minimumTxTime, restoredProgress);
    }

    // frequency is the dial frequency in Hz the exchange runs on (0 when not known).
    public QsoSession2(String id, CallDirection role, FtMode mode, long frequency, long startTime,
            Activation activation, long minimumTxTime, OperatorProfile restoredProgress) {
        this.frequency = frequency;
        // Ids are trimmed and lower-cased with Locale.US, so " AB-1 " and "ab-1" give the same id.
        // A null or blank id gets a random UUID.
        this.id = (id == null || id.trim().isEmpty())
                ? UUID.randomUUID().toString()
                : id.trim().toLowerCase(Locale.US);
        this.role = role == null ? CallDirection.WE_CALLED_THEM : role; this.mode = mode == null ? FtMode.FT8 : mode;
        // Here activation is the parameter, replaced by Activation.defaults() when null. The field
        // of the same name receives activation.program on the next line.
        this.startTime = startTime; activation = activation == null ? Activation.defaults() : activation;
        // The whole activation is kept too: the saved transaction row names its session, reference
        // and start.
        this.activity = activation;
        this.settings = activation.settings; this.activation = activation.program; this.tags = activation.tags;
        // The label is the activation's session id: the resume and the logged exchange match it.
        this.label = activation.sessionId; this.note = activation.note; this.fromDefault = activation.fromDefault;
        // A negative minimum time becomes 0, and receive-time tracking starts from it.
        this.minTime = Math.max(0L, minimumTxTime); this.latestRxTime = this.minTime; this.progress = restoredProgress;
    }

    /**
     * Null gives an empty string. Whitespace runs collapse to one space before upper-casing, so "
     * ab  cd " becomes "AB CD".
     */
    public static String normalizeCall(String call) {
        return call == null ? "" : call.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
    }

    /**
     * History text is stored in the same form as calls, so the diagnostics that read it back
     * (for example the "|CAPTURE=" section of RX_METRICS) match on upper-case keys.
     */
    public static String normalize(String text) {
        return normalizeCall(text);
    }

    public static QsoSession2 create(String id, CallDirection role, FtMode mode, long startTime,
            Activation activation, long minimumTxTime, OperatorProfile progress, ProgressState2 state,
            long latestRxTime, long lastTxTime, QsoRecord2 logEntry, boolean pending, List<SpotRecord5> visibleHistory) {
        QsoSession2 s = new QsoSession2(id, role, mode, startTime, activation, minimumTxTime, progress);
        // A null or IN_PROGRESS saved state comes back as SUSPENDED, so the restored session is
        // one that observeReceived can advance and isAwaitingMessage can accept. Other states are
        // kept.
        ProgressState2 restoredState = state == null
                ? ProgressState2.SUSPENDED : state;
        s.state = restoredState == ProgressState2.IN_PROGRESS
                ? ProgressState2.SUSPENDED : restoredState;
        // Restored times are clamped: latestRxTime to at least minTime, lastTime to at least 0.
        // History is replayed through addRecord, so the same filtering and cap apply.
        s.latestRxTime = Math.max(s.minTime, latestRxTime); s.lastTime = Math.max(0L, lastTxTime);
        s.logEntry = logEntry; s.pending = pending;
        if (visibleHistory != null) for (SpotRecord5 record : visibleHistory) s.addRecord(record);
        return s;
    }

    public static boolean isPendingKind(OperatorProfile progress, ExchangeField kind) {
        // With a non-empty note the answer depends only on whether fallbackKind equals status, and
        // kind is not used. Otherwise it is whether flagsB contains kind.
        if (!progress.note.isEmpty()) return progress.fallbackKind == progress.status;
        return progress.flagsB.contains(kind);
    }

    public final void addRecord(SpotRecord5 record) {
        if (record.text.isEmpty()) return;
        // Only the last record is compared, so a repeat with another record between them is kept.
        // When a record makes the count 193, the oldest is removed.
        if (!history.isEmpty()) {
            SpotRecord5 previous = history.get(history.size() - 1);
            if (sameLogRecord(previous, record)) {
                return;
            }
        }
        history.add(record);
        if (history.size() > MAX_HISTORY) history.remove(0);
    }

    public final void updateProgress(OperatorProfile progress, long timestamp) { this.progress = progress; latestRxTime = Math.max(latestRxTime, timestamp); if (state != ProgressState2.COMPLETED) state = ProgressState2.IN_PROGRESS; }
    /**
     * lastTime takes the later of the given time and the entry's end, and latestRxTime is raised
     * to it. The receive keys are cleared; they are only consulted while a session is suspended.
     */
    public final void finish(QsoRecord2 logEntry, OperatorProfile preserved, long timestamp) { if (preserved != null) progress = preserved; this.logEntry = logEntry; pending = false; lastTime = Math.max(timestamp, logEntry == null ? 0 : logEntry.endMillis); latestRxTime = Math.max(latestRxTime, lastTime); state = ProgressState2.COMPLETED; addRecord(new SpotRecord5(lastTime, LogChannel.LOG, logEntry == null ? "QSO complete" : "QSO logged " + logEntry.rstSent + "/" + logEntry.rstReceived)); recentRxKeys.clear(); }
    public final void addContext(long timestamp, String text) { addRecord(new SpotRecord5(timestamp, LogChannel.CONTEXT, text)); latestRxTime = Math.max(latestRxTime, timestamp); }

    public final void observeReceived(Candidate message) {
        if (message == null) return;
        AudioInputStats capture = message.context; String text = message.text;
        double snr = message.secondaryScore; double dt = message.primaryScore; long time = message.timestamp;
        // Only a suspended session with saved progress is advanced, and only by a directed message
        // that does not classify as OTHER.
        boolean advance = state == ProgressState2.SUSPENDED && progress != null
                && message.kind == CallType.DIRECTED
                && MessageType.classify(message)
                != MessageType.OTHER;
        if (advance) {
            // Directed messages to a suspended QSO are deduplicated by time and text.
            String key = time + "|" + normalizeCall(text);
            if (!recentRxKeys.add(key)) return;
            while (recentRxKeys.size() > MAX_RECENT_RX) {
                recentRxKeys.remove(recentRxKeys.iterator().next());
            }
        }
        addRecord(new SpotRecord5(time, LogChannel.RX, text));
        // When message.active is false, metrics follow the RX record as a CONTEXT record. For
        // example, an SNR of -12.34 is written -12.3, a dt of 0.5 is written +0.50, and an audio
        // value of 0 is written NA. Without capture stats the capture field is left out, and
        // invalid stats are written as NA.
        if (!message.active) {
            String rxMetrics = "RX_METRICS|snrDb=" + formatRxMetricDb(snr)
                    + "|dtSeconds=" + formatRxMetricSeconds(dt)
                    + "|audioHz=" + formatRxMetricAudio(message.retries)
                    + "|method=" + message.tier.name()
                    + (capture == null ? "" : "|capture=" + (capture.isValid() ? "V3,"
                    + capture.source.name() + "," + capture.timestamp + ","
                    + capture.format.name() + ","
                    + (capture.encoding == null ? "NA" : capture.encoding.name()) + ","
                    + capture.sampleRate + ","
                    + capture.bytesTotal + "," + capture.bytesA + "," + capture.bytesB + "," + capture.bytesC + ","
                    + AudioInputStats.formatOptional(capture.peakLevel) + ","
                    + AudioInputStats.formatOptional(capture.rmsLevel) + ","
                    + AudioInputStats.formatOptional(capture.noiseLevel) + ","
                    + capture.inputType.name() + ","
                    + AudioInputStats.formatOptional(capture.gain) + ","
                    + AudioInputStats.formatOptional(capture.limit) + ","
                    + (capture.version == null ? "NA" : capture.version) : "NA"));
            addRecord(new SpotRecord5(time, LogChannel.CONTEXT, rxMetrics));
        }
        latestRxTime = Math.max(latestRxTime, time);
        if (advance) {
            // A fresh QsoSession3 is restored from the snapshot, fed only this message and
            // snapshotted back. A change of stage is noted in the history.
            QsoSession3 messageProgress = new QsoSession3();
            messageProgress.restore(progress);
            QsoState beforeProgress = messageProgress.state;
            messageProgress.processDecodes(new SpotWindow(
                    message.qso, message.timestamp, "inactive-station-progress",
                    Collections.singletonList(message), null), false);
            progress = messageProgress.snapshot();
            QsoState afterProgress = messageProgress.state;
            if (afterProgress != beforeProgress) {
                addRecord(new SpotRecord5(time, LogChannel.CONTEXT,
                        "Inactive QSO advanced to ".concat(afterProgress.label)));
            }
        }
    }

    private static String formatRxMetricDb(double value) {
        return metricValue(value) && Math.abs(value) <= RX_METRIC_MAX_SIGNAL_DB
                ? String.format(Locale.US, "%.1f", value) : "NA";
    }

    private static String formatRxMetricSeconds(double value) {
        return metricValue(value) && Math.abs(value) < RX_METRIC_MAX_DT_SECONDS
                ? String.format(Locale.US, "%+.2f", value) : "NA";
    }

    private static String formatRxMetricAudio(int value) {
        return value > 0 && value <= RX_METRIC_MAX_AUDIO_HZ
                ? Integer.toString(value) : "NA";
    }

    private static boolean metricValue(double value) {
        return Double.isFinite(value);
    }

    private static boolean sameLogRecord(SpotRecord5 previous, SpotRecord5 candidate) {
        return previous.timestamp == candidate.timestamp && previous.source == candidate.source
                && previous.text.equals(candidate.text);
    }

    /**
     * Restores the given object from this session's snapshot and takes its snapshot back. COMPLETE
     * maps to COMPLETED and every other state to IN_PROGRESS, even for a completed session.
     * Nothing happens without saved progress.
     */
    public final void advance(QsoSession3 progress) {
        if (this.progress == null) return;
        progress.restore(this.progress);
        this.progress = progress.snapshot();
        state = progress.state == QsoState.COMPLETE ? ProgressState2.COMPLETED : ProgressState2.IN_PROGRESS;
    }

    /**
     * Only a suspended session can take a message. Its mode must match, with any mode accepted
     * when targetMode is null. Its progress needs a status other than IDLE, non-empty first and
     * third lines, and a channel.
     */
    public final boolean isAwaitingMessage(FtMode targetMode) {
        if (state != ProgressState2.SUSPENDED) return false;
        OperatorProfile p = progress;
        if (p == null || (targetMode != null && mode != targetMode)) return false;
        QsoState status = p.status;
        if (status == QsoState.IDLE || p.firstLine.isEmpty()
                || p.thirdLine.isEmpty() || p.channel == null) return false;
        // Which part of the exchange must already be known depends on the stage reached.
        switch (status.ordinal()) {
            case 1:
                return !p.secondLine.isEmpty();
            case 2:
                return isPendingKind(p, ExchangeField.CALL);
            case 3:
            case 5:
                return !p.fifthLine.isEmpty();
            case 4:
                return isPendingKind(p, ExchangeField.REPORT);
            case 6:
                return isPendingKind(p, ExchangeField.R_REPORT);
            default:
                return true;
        }
    }

    public final boolean matchesReply(long timestamp, FtMode targetMode, CqMessage parsed) {
        if (!isAwaitingMessage(targetMode) || parsed == null) return false;
        // The reply's call, normalized, must equal the third line of the saved progress.
        if (!normalizeCall(parsed.callsign).equals(progress.thirdLine)) return false;
        if (parsed.valid && parsed.complete) {
            // A timestamp before latestRxTime counts as no gap. The limit is 7,200,000 ms: a reply
            // 6,000,000 ms after the last receive matches, and one 7,200,000 ms after does not.
            long inbound = Math.max(0L, timestamp - latestRxTime);
            return inbound < 2 * 60 * 60_000L;
        }
        return false;
    }

    public QsoSession2(CallDirection role, FtMode mode, long frequency, Activation activation, long startTime,
            OperatorProfile restoredProgress) {
        // This constructor always makes a random id; received-time tracking starts at the start time.
        this(UUID.randomUUID().toString(), role, mode, frequency, startTime, activation, startTime, restoredProgress);
    }
}
