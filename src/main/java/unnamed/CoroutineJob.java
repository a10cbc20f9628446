package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A row of the QSO history: one QSO session with a station, or a logged QSO that no session
 * shows. A suspended session row can be resumed from its transmission id and label.
 */
public final class CoroutineJob {
    public final String callsign;
    /** Null for a logged QSO whose mode is none of the digital modes. */
    public final FtMode mode;
    public final ProgressState2 state;
    /** The session id, which the resumed transmission must still carry. */
    public final String transmissionText;
    /** The session label, checked again when resuming. */
    public final String text;
    public final QsoState phase;
    public final CallDirection direction;
    /** The message mode of the activation the session ran under. */
    public final MessageMode station;
    /** The program of that activation, or null outside one. */
    public final ActivityMode activityMode;
    /** The activation shown for the row; empty when there is none. */
    public final String activityName;
    public final long startedMillis;
    public final long updatedMillis;
    /** 0 when no frequency is known. */
    public final long frequencyHz;
    /** ADIF band name of the logged QSO, or "" when none is logged. */
    public final String bandName;
    public final QsoRecord2 qso;
    /** The session completed but its logged QSO was deleted since. */
    public final boolean closeoutRetained;
    public final List<SpotRecord5> spots;

    public CoroutineJob(String callsign, FtMode mode, ProgressState2 state, String transmissionText, String text,
            QsoState phase, CallDirection direction, MessageMode station, ActivityMode activityMode,
            String activityName, long startedMillis, long updatedMillis, long frequencyHz, String bandName,
            QsoRecord2 qso, boolean closeoutRetained, List<SpotRecord5> spots) {
        this.callsign = callsign == null ? "" : callsign;
        this.mode = mode;
        this.state = state;
        this.transmissionText = transmissionText == null ? "" : transmissionText;
        this.text = text == null ? "" : text;
        this.phase = phase;
        this.direction = direction;
        this.station = station;
        this.activityMode = activityMode;
        this.activityName = activityName == null ? "" : activityName;
        this.startedMillis = startedMillis;
        this.updatedMillis = updatedMillis;
        this.frequencyHz = frequencyHz;
        this.bandName = bandName == null ? "" : bandName;
        this.qso = qso;
        this.closeoutRetained = closeoutRetained;
        this.spots = spots;
    }

    /** The row of one session with the station; the session's log is copied, not shared. */
    public static CoroutineJob fromSession(String callsign, QsoSession2 session) {
        QsoRecord2 logged = session.logEntry;
        OperatorProfile progress = session.progress;
        // The activation program is shown only where the session ran under one.
        ActivityMode program = session.activation == null ? null : ActivationPrograms.findByKey(session.activation);
        return new CoroutineJob(
                callsign,
                session.mode,
                session.state,
                session.id,
                session.label,
                progress == null ? null : progress.status,
                session.role,
                session.settings,
                program,
                program == null ? "" : session.label,
                session.startTime,
                Math.max(session.latestRxTime, session.lastTime),
                logged == null ? 0L : logged.frequencyHz,
                logged == null ? "" : logged.resolvedBandName(),
                logged,
                session.state == ProgressState2.COMPLETED && logged == null,
                Collections.unmodifiableList(new ArrayList<>(session.history)));
    }

    /** The row of a logged QSO that no session of the station shows. */
    public static CoroutineJob fromRecord(QsoRecord2 record) {
        ActivityMode program = record.primaryProgram == null ? null : ActivationPrograms.findByKey(record.primaryProgram);
        return new CoroutineJob(
                record.callsign,
                ftModeOf(record.mode),
                ProgressState2.COMPLETED,
                "",
                "",
                QsoState.COMPLETE,
                null,
                record.activityKind,
                program,
                program == null ? "" : record.myActivityReference,
                record.startMillis,
                record.endMillis,
                record.frequencyHz,
                record.resolvedBandName(),
                record,
                false,
                Collections.emptyList());
    }

    /** The digital mode of a logged mode, matched by name; null for any other mode. */
    static FtMode ftModeOf(RadioMode mode) {
        if (mode == null) return null;
        for (FtMode candidate : FtMode.values()) {
            if (candidate.name().equals(mode.name())) return candidate;
        }
        return null;
    }
}
