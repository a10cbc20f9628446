package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * One activity the log is kept for: the normal log, or an activation in a program with its
 * references, start and end. An end of 0 or less means the activation is still running.
 */
public final class Activation {
    /** Id of the normal log, which is not an activation. */
    public static final String NORMAL_ID = "NORMAL";

    public final String id;
    /** The same id, under the names the upload and lookup code read it by. */
    public final String activationId;
    public final String call;
    public final String name;
    public final String notes;
    public final ProgramId program;
    public final ActivityKind kind;
    public final List references;
    /** The references' codes joined with commas. */
    public final String reference;
    public final long startAt;
    public final long startedAtMillis;
    public final long startTime;
    public final long endAt;
    public final long endedAtMillis;
    public final long endTime;
    public final boolean comment;
    public final boolean includePotaReferenceInComment;
    /** Whether QSOs of this activation go to the QRZ logbook, and whether the user chose that. */
    public final boolean qrz;
    public final boolean qrzSet;
    /**
     * The saved-state view of the same activity: its kind as a message mode, the id as session id,
     * start and end, the comment choice, and the QRZ, Club Log and LoTW upload choices.
     */
    public final MessageMode messageMode;
    public final ProgramId programId;
    public final String programKey;
    public final String sessionId;
    public final String title;
    public final long startMs;
    public final long endMs;
    public final boolean commentEnabled;
    public final StatusFlags flags;
    public final boolean qrzLogbook;
    public final boolean qrzLogbookSet;
    public final boolean clublog;
    public final boolean lotw;
    // The same values under the names the QSO session, selector and panel code read them by.
    public final MessageMode type;
    public final MessageMode settings;
    public final MessageMode mode;
    public final List tags;
    public final String note;
    public final String defaultReference;
    public final String activitySessionId;
    public final String callsign;
    public final boolean fromDefault;
    // The saved-state names the state export writes.
    public final long startMillis;
    /** The id again, as the closeout compares the stored activity with the requested one. */
    public final String key;
    /**
     * The version the closeout compares with the key: the end time, which a closeout sets, so a
     * stored record with another end is another version of the same activity.
     */
    public final long sequence;
    public final boolean qrzLogbookEnabled;
    public final boolean qrzLogbookSelectionSet;
    public final boolean clubLogEnabled;
    public final boolean lotwEnabled;

    public Activation(String id, ProgramId program, List references, long start, long end,
            boolean comment, boolean qrz, boolean qrzSet) {
        this(id, "", program, kindOf(program), references, joinCodes(references), start, end, comment,
                new StatusFlags(qrz, true, false), qrzSet);
    }

    /** Program form with all three upload choices: the references carry the program's sites. */
    public Activation(String id, ProgramId program, List references, long start, long end,
            boolean comment, StatusFlags flags, boolean qrzSet) {
        this(id, "", program, kindOf(program), references, joinCodes(references), start, end, comment,
                flags == null ? new StatusFlags(false, true, false) : flags, qrzSet);
    }

    /** Kind form: a saved activation named by its kind and a reference string. */
    public Activation(String id, MessageMode kind, String reference, long start, long end,
            boolean comment, boolean qrz, boolean qrzSet) {
        this(id, "", kind == null ? null : kind.program, kind == null ? ActivityKind.NORMAL : ActivityKind.parse(kind.name()),
                legacyReferences(kind, reference), reference, start, end, comment, new StatusFlags(qrz, true, false),
                qrzSet);
    }

    /** An activation read back from a QSO row, which keeps only the kind and the reference text. */
    public Activation(String id, ActivityKind kind, String reference, long start, long end,
            boolean comment, boolean qrz, boolean qrzSet) {
        this(id, "", programOf(kind), kind == null ? ActivityKind.NORMAL : kind, Collections.EMPTY_LIST,
                reference, start, end, comment, new StatusFlags(qrz, true, false), qrzSet);
    }

    /** A pending group of QSOs under its group call and name. */
    public Activation(String id, String name, List references, long start, long end,
            boolean comment, boolean qrz, boolean qrzSet) {
        this(id, name, null, ActivityKind.ACTIVATION, references, joinCodes(references), start, end, comment,
                new StatusFlags(qrz, true, false), qrzSet);
    }

    private Activation(String id, String name, ProgramId program, ActivityKind kind, List references,
            String reference, long start, long end, boolean comment, StatusFlags flags, boolean qrzSet) {
        this.id = id == null ? "" : id;
        this.activationId = this.id;
        this.call = this.id;
        this.name = name == null ? "" : name;
        this.notes = "";
        this.program = program;
        this.kind = kind;
        this.references = references == null ? Collections.EMPTY_LIST
                : Collections.unmodifiableList(new ArrayList(references));
        this.reference = reference == null ? "" : reference;
        this.startAt = start;
        this.startedAtMillis = start;
        this.startTime = start;
        this.endAt = end;
        this.endedAtMillis = end;
        this.endTime = end;
        this.comment = comment;
        this.includePotaReferenceInComment = comment;
        this.qrz = flags.transmitting;
        this.qrzSet = qrzSet;
        this.messageMode = MessageMode.parse(this.kind.name());
        this.programId = program;
        this.programKey = program == null ? "" : program.id;
        this.sessionId = this.id;
        this.startMs = start;
        this.endMs = end;
        this.commentEnabled = comment;
        this.flags = flags;
        this.qrzLogbook = flags.transmitting;
        this.qrzLogbookSet = qrzSet;
        this.clublog = flags.receiving;
        this.lotw = flags.armed;
        this.title = label();
        this.type = this.messageMode;
        this.settings = this.messageMode;
        this.mode = this.messageMode;
        this.tags = this.references;
        this.note = this.reference;
        this.defaultReference = firstCode(this.references, this.reference);
        this.activitySessionId = this.id;
        this.callsign = this.call;
        this.fromDefault = comment;
        this.startMillis = start;
        this.key = this.id;
        this.sequence = end;
        this.qrzLogbookEnabled = this.qrz;
        this.qrzLogbookSelectionSet = qrzSet;
        this.clubLogEnabled = this.clublog;
        this.lotwEnabled = this.lotw;
    }

    /** The code of the first reference, or the reference text when there are none. */
    private static String firstCode(List references, String reference) {
        if (references.isEmpty()) return reference;
        Object first = references.get(0);
        if (first instanceof ActivationReference) return ((ActivationReference) first).reference;
        if (first instanceof ActivityReference) return ((ActivityReference) first).code;
        return String.valueOf(first);
    }

    /** The normal log, as the current activity when none was given. */
    public static Activation current() {
        return normal();
    }

    /** An activation with its own session, as opposed to the normal log. */
    public boolean hasSession() {
        return isProgramActivation() && !id.isEmpty();
    }

    /** The normal log, under the name the saved-state code uses. */
    public static Activation empty() {
        return normal();
    }

    public static Activation defaults() {
        return normal();
    }

    /** A new activation gets a fresh session id when none was stored. */
    public static Activation fromProgram(ProgramId program, List references, long startMs,
            String sessionId, boolean commentEnabled, StatusFlags flags, boolean qrzLogbookSet) {
        if (program == null || references == null || references.isEmpty()) {
            throw new IllegalArgumentException("Activation needs a program and at least one reference");
        }
        return new Activation(sessionOrNew(sessionId), program, references, startMs, 0L, commentEnabled, flags,
                qrzLogbookSet);
    }

    public static Activation ofProgram(ProgramId program, List references, long startMs,
            String sessionId, boolean commentEnabled, StatusFlags flags, boolean qrzLogbookSet) {
        return fromProgram(program, references, startMs, sessionId, commentEnabled, flags, qrzLogbookSet);
    }

    /** NORMAL gives the normal log; any other kind needs a reference. */
    public static Activation fromKind(MessageMode kind, String reference, long startMs,
            String sessionId, boolean commentEnabled, boolean qrzLogbook, boolean qrzLogbookSet) {
        if (kind == null || kind == MessageMode.NORMAL) {
            return normal();
        }
        String ref = reference == null ? "" : reference.trim();
        if (ref.isEmpty()) {
            throw new IllegalArgumentException(kind.label + " activation needs a reference");
        }
        return new Activation(sessionOrNew(sessionId), kind, ref, startMs, 0L, commentEnabled, qrzLogbook,
                qrzLogbookSet);
    }

    public static Activation ofKind(MessageMode kind, String reference, long startMs,
            String sessionId, boolean commentEnabled, boolean qrzLogbook, boolean qrzLogbookSet) {
        return fromKind(kind, reference, startMs, sessionId, commentEnabled, qrzLogbook, qrzLogbookSet);
    }

    private static String sessionOrNew(String sessionId) {
        String trimmed = sessionId == null ? "" : sessionId.trim();
        // Upper case, as a QSO record keeps its activity session id and the log groups by it.
        return trimmed.isEmpty() ? UUID.randomUUID().toString().toUpperCase(Locale.US) : trimmed;
    }

    /** A kind with a program gets one legacy reference per listed code, in list order. */
    private static List legacyReferences(MessageMode kind, String reference) {
        if (kind == null || kind.program == null || reference == null || reference.trim().isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        ArrayList<ActivationReference> references = new ArrayList<>();
        int index = 0;
        for (Object code : OperatorUtils.parseCallsigns(reference)) {
            references.add(ActivationReference.legacySession(index++, kind.program, (String) code));
        }
        return references;
    }

    /** The same activation ended at endMillis; the normal log stays as it is. */
    public Activation closedAt(long endMillis) {
        if (!isProgramActivation()) {
            return this;
        }
        return new Activation(id, name, program, kind, references, reference, startAt, endMillis, comment, flags,
                qrzSet);
    }

    public static Activation normal() {
        return new Activation(NORMAL_ID, (ProgramId) null, Collections.EMPTY_LIST, 0L, 0L, false, false, false);
    }

    public static Activation createDefault() {
        return normal();
    }

    public static Activation none() {
        return normal();
    }

    public static Activation fallback() {
        return normal();
    }

    private static ActivityKind kindOf(ProgramId program) {
        if (program == null) return ActivityKind.NORMAL;
        if (ProgramId.POTA.equals(program)) return ActivityKind.POTA;
        if (ProgramId.SOTA.equals(program)) return ActivityKind.SOTA;
        return ActivityKind.ACTIVATION;
    }

    private static ProgramId programOf(ActivityKind kind) {
        if (kind == ActivityKind.POTA) return ProgramId.POTA;
        if (kind == ActivityKind.SOTA) return ProgramId.SOTA;
        return null;
    }

    private static String joinCodes(List references) {
        if (references == null) return "";
        StringBuilder joined = new StringBuilder();
        for (Object each : references) {
            String code = each instanceof ActivityReference ? ((ActivityReference) each).code
                    : each instanceof ActivationReference ? ((ActivationReference) each).reference : String.valueOf(each);
            if (code.isEmpty()) continue;
            if (joined.length() > 0) joined.append(',');
            joined.append(code);
        }
        return joined.toString();
    }

    public boolean isProgramActivation() {
        return kind != ActivityKind.NORMAL;
    }

    public boolean isActivity() {
        return isProgramActivation();
    }

    public boolean isOngoing() {
        return endedAtMillis <= 0L;
    }

    public boolean isEnded() {
        return endedAtMillis > 0L;
    }

    public boolean isActive() {
        return isProgramActivation() && isOngoing();
    }

    /** The normal log has nothing to close out, so it counts as closed. */
    public boolean isClosed() {
        return !isProgramActivation();
    }

    public boolean hasSchedule() {
        return startedAtMillis > 0L && endedAtMillis > startedAtMillis;
    }

    public boolean isListed() {
        return !references.isEmpty() || !reference.isEmpty();
    }

    /** The normal log is always valid; an activation needs an id and at least one reference. */
    public boolean isValid() {
        return !isProgramActivation() || (!id.isEmpty() && isListed());
    }

    public String label() {
        if (!isProgramActivation()) return ActivityKind.NORMAL.label;
        String programName = program != null ? program.id : kind.label;
        return reference.isEmpty() ? programName : programName + " " + reference;
    }

    public boolean isEnabled() {
        return isActive();
    }

    public boolean isActivation() {
        return isProgramActivation();
    }

    /** A valid activation that is still running. */
    public boolean isReady() {
        return isProgramActivation() && isValid() && isOngoing();
    }

    public boolean isReadyToClose() {
        return isReady();
    }

    public boolean hasReference() {
        return !reference.isEmpty();
    }

    public boolean hasPotaReference() {
        if (kind == ActivityKind.POTA && !reference.isEmpty()) {
            return true;
        }
        for (Object each : references) {
            ProgramId referenceProgram = each instanceof ActivationReference ? ((ActivationReference) each).program
                    : each instanceof ActivityReference ? ((ActivityReference) each).program : null;
            if (ProgramId.POTA.equals(referenceProgram)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An update rebuilds the activation through the program form, which derives the kind from the
     * program; one without a program (a pending group) or one already ended is kept as it is.
     */
    public boolean canUpdate() {
        return program != null && isOngoing();
    }

    /** An activation counts its QSOs per UTC day, so its replies are matched by calendar day. */
    public boolean matchesByDay() {
        return isProgramActivation();
    }

    public String programName() {
        return program != null ? program.id : kind.label;
    }

    public String summary() {
        return isProgramActivation() ? label() : kind.label;
    }
}
