/*
 * Two public constructors feed one private constructor that sets every field. The short form fills
 * only the completion decision, the callsign and the start time; the full form fills the logbook
 * fields and fixes the decision to logged. withMode and withNote copy every field and replace only
 * the mode and band, or the comment. Alias fields (origin, target, call, time, activity) repeat
 * values under other names. The static helpers trim text, give blank ids a UUID, and filter, order
 * or join LoggedReference lists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A QSO on its way into the log. The completion path builds the short form, which only says
 * whether and for whom the entry is logged; the logbook builds the full form with every ADIF
 * field already cleaned.
 */
public final class QsoEntry {
    // Completion decision.
    public final boolean callsignMissing;
    public final boolean rejected;
    public final boolean shouldLog;
    public final CallDirection direction;
    /**
     * origin and target always hold the same value as direction.
     */
    public final CallDirection origin;
    public final CallDirection target;
    public final QsoRecord2 record;
    public final LogEntryOptions options;

    // Logbook fields.
    public final String id;
    public final String callsign;
    public final String call;
    public final long startedAt;
    public final long time;
    public final long endTime;
    public final RadioMode logMode;
    public final long frequency;
    public final String grid;
    public final String receivedReport;
    public final String sentReport;
    public final String name;
    public final ActivityKind kind;
    public final ActivationProgram program;
    public final String programName;
    public final String programReferences;
    public final String potaReferences;
    public final String sotaReferences;
    public final boolean potaActivator;
    public final boolean sotaActivator;
    public final String myLocator;
    public final String potaLocator;
    public final String location;
    public final boolean potaPair;
    public final List myReferences;
    public final List theirReferences;
    public final String notes;
    public final String contest;
    public final String qslVia;
    public final long uploadedAt;
    public final int timeSource;
    public final QrzCredentials modeInfo;
    public final String band;
    public final String comment;
    // The same values under the names the deletion log reads them by.
    public final ActivityKind activity;
    public final String sessionId;

    /**
     * This constructor takes shouldLog before rejected and the private one takes them the other
     * way round; the call below passes them by name, so keep that order when editing.
     */
    public QsoEntry(boolean callsignMissing, boolean shouldLog, boolean rejected, String callsign,
            CallDirection direction, QsoRecord2 record, LogEntryOptions options) {
        // The start time comes from the record, or 0 without one; the logbook fields get "", null,
        // false, 0 or empty lists.
        this(callsignMissing, rejected, shouldLog, direction, record, options, "", clean(callsign),
                record == null ? 0L : record.startMillis, 0L, null, 0L, "", "", "", "", null, null,
                "", "", "", "", false, false, "", "", "", false, Collections.emptyList(),
                Collections.emptyList(), "", "", "", 0L, 0, null, "", "");
    }

    public QsoEntry(String id, String callsign, long startedAt, long endTime, RadioMode logMode,
            long frequency, String grid, String receivedReport, String sentReport, String name,
            ActivityKind kind, ActivationProgram program, String programName,
            String programReferences, String potaReferences, String sotaReferences,
            boolean potaActivator, boolean sotaActivator, String myLocator, String potaLocator,
            String location, boolean potaPair, List myReferences, List theirReferences,
            String notes, String contest, String qslVia, long uploadedAt, int timeSource) {
        // The full form is always logged: callsignMissing false, rejected false, shouldLog true,
        // and no direction, record or options, so sessionId is "".
        this(false, false, true, null, null, null, id, callsign, startedAt, endTime, logMode,
                frequency, grid, receivedReport, sentReport, name, kind, program, programName,
                programReferences, potaReferences, sotaReferences, potaActivator, sotaActivator,
                myLocator, potaLocator, location, potaPair, myReferences, theirReferences, notes,
                contest, qslVia, uploadedAt, timeSource, null, "", "");
    }

    private QsoEntry(boolean callsignMissing, boolean rejected, boolean shouldLog,
            CallDirection direction, QsoRecord2 record, LogEntryOptions options, String id,
            String callsign, long startedAt, long endTime, RadioMode logMode, long frequency,
            String grid, String receivedReport, String sentReport, String name, ActivityKind kind,
            ActivationProgram program, String programName, String programReferences,
            String potaReferences, String sotaReferences, boolean potaActivator,
            boolean sotaActivator, String myLocator, String potaLocator, String location,
            boolean potaPair, List myReferences, List theirReferences, String notes,
            String contest, String qslVia, long uploadedAt, int timeSource, QrzCredentials modeInfo,
            String band, String comment) {
        this.callsignMissing = callsignMissing;
        this.rejected = rejected;
        this.shouldLog = shouldLog;
        this.direction = direction;
        this.origin = direction;
        this.target = direction;
        this.record = record;
        this.options = options;
        // Only id, callsign, band and comment are turned from null into ""; the other strings are
        // stored as passed.
        this.id = id == null ? "" : id;
        this.callsign = callsign == null ? "" : callsign;
        this.call = this.callsign;
        this.startedAt = startedAt;
        this.time = startedAt;
        this.endTime = endTime;
        this.logMode = logMode;
        this.frequency = frequency;
        this.grid = grid;
        this.receivedReport = receivedReport;
        this.sentReport = sentReport;
        this.name = name;
        this.kind = kind;
        this.program = program;
        this.programName = programName;
        this.programReferences = programReferences;
        this.potaReferences = potaReferences;
        this.sotaReferences = sotaReferences;
        this.potaActivator = potaActivator;
        this.sotaActivator = sotaActivator;
        this.myLocator = myLocator;
        this.potaLocator = potaLocator;
        this.location = location;
        this.potaPair = potaPair;
        this.myReferences = myReferences;
        this.theirReferences = theirReferences;
        this.notes = notes;
        this.contest = contest;
        this.qslVia = qslVia;
        this.uploadedAt = uploadedAt;
        this.timeSource = timeSource;
        this.modeInfo = modeInfo;
        this.band = band == null ? "" : band;
        this.comment = comment == null ? "" : comment;
        this.activity = kind;
        // The session id is read from the record, so only short-form entries with a record can
        // have one.
        this.sessionId = record == null || record.activitySessionId == null ? "" : record.activitySessionId;
    }

    /**
     * A null band becomes "" in the constructor; every other field, the comment included, is
     * carried over.
     */
    public QsoEntry withMode(QrzCredentials modeInfo, String band) {
        return new QsoEntry(callsignMissing, rejected, shouldLog, direction, record, options, id,
                callsign, startedAt, endTime, logMode, frequency, grid, receivedReport, sentReport,
                name, kind, program, programName, programReferences, potaReferences, sotaReferences,
                potaActivator, sotaActivator, myLocator, potaLocator, location, potaPair,
                myReferences, theirReferences, notes, contest, qslVia, uploadedAt, timeSource,
                modeInfo, band, comment);
    }

    public QsoEntry withNote(String comment) {
        return new QsoEntry(callsignMissing, rejected, shouldLog, direction, record, options, id,
                callsign, startedAt, endTime, logMode, frequency, grid, receivedReport, sentReport,
                name, kind, program, programName, programReferences, potaReferences, sotaReferences,
                potaActivator, sotaActivator, myLocator, potaLocator, location, potaPair,
                myReferences, theirReferences, notes, contest, qslVia, uploadedAt, timeSource,
                modeInfo, band, clean(comment));
    }

    /** One line for the delete prompt: band, mode and the references when there are any. */
    public String describe() {
        // For example, band "20m" with logMode null and potaReferences "K-0001" gives "20m ·
        // K-0001"; with no band, mode or references the result is "".
        StringBuilder sb = new StringBuilder();
        if (!band.isEmpty()) sb.append(band);
        if (logMode != null) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(logMode.name());
        }
        // Only the first non-empty set is shown, in the order program, POTA, SOTA; this relies on
        // all three strings being non-null.
        String refs = !programReferences.isEmpty() ? programReferences
                : !potaReferences.isEmpty() ? potaReferences : sotaReferences;
        if (!refs.isEmpty()) {
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(refs);
        }
        return sb.toString();
    }

    /** Trims; null becomes "". */
    public static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /** A blank id gets a fresh one so every stored entry has a key. */
    public static String normalizeId(String id) {
        String cleaned = clean(id);
        // A fresh random UUID each time, so normalizing the same blank id twice gives two
        // different keys.
        return cleaned.isEmpty() ? java.util.UUID.randomUUID().toString() : cleaned;
    }

    /** References of one side (kind 1 mine, 2 theirs), sorted by their order number. */
    public static List orderReferences(int kind, List references) {
        if (references == null || references.isEmpty()) {
            return Collections.emptyList();
        }
        List<LoggedReference> ordered = new ArrayList<>();
        for (Object o : references) {
            LoggedReference reference = (LoggedReference) o;
            // References of the other side, or of any kind other than the one asked for, are
            // dropped.
            if (reference.kind == kind) ordered.add(reference);
        }
        // List.sort is stable, so references with the same order number keep their input order.
        ordered.sort(Comparator.comparingInt(r -> r.order));
        // The result cannot be modified, so callers must copy it before adding references.
        return Collections.unmodifiableList(ordered);
    }

    /** The codes of the program's references, comma separated, upper case. */
    public static String joinReferences(ActivationProgram program, List references) {
        if (program == null || references == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : references) {
            LoggedReference reference = (LoggedReference) o;
            // References of another program, or with no program, are skipped, so the result can be
            // "" even for a non-empty list.
            if (!program.equals(reference.program)) continue;
            if (sb.length() > 0) sb.append(',');
            // Codes are upper-cased with a fixed locale; for example "k-1" and "k-2" become
            // "K-1,K-2".
            sb.append(reference.code.toUpperCase(Locale.US));
        }
        return sb.toString();
    }
}
