/*
 * Describes one activity record built by two public constructors, both of which pass everything to
 * one private constructor. That constructor fills every alias field from a single label, kind,
 * program, reference list, reference string, start, end, comment flag, StatusFlags and selection
 * flag. The static factories check their input, supply a session id when none is given and then
 * call a public constructor. The five empty-record accessors share one NONE instance. closedAt
 * builds a new record instead of changing this one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The operating activity: NORMAL, or an activation of a program (POTA, SOTA, ...) with its
 * references, start time and per-activation upload choices. Immutable; closedAt gives the closed
 * copy. Several names for one value stay side by side because callers read them under each.
 */
public final class QsoRecord4 {
    /**
     * Each group of fields below holds one value under several names, so any field of a group can
     * be read in place of another.
     */
    public final MessageMode kind;
    public final MessageMode type;
    public final MessageMode messageMode;
    public final ProgramId program;
    public final ProgramId programId;
    public final ProgramId selectedProgram;
    public final String programKey;
    public final List<ActivationReference> references;
    public final List<ActivationReference> tags;
    public final String reference;
    public final String entries;
    public final String defaultReference;
    public final String sessionId;
    public final String id;
    public final String activationId;
    public final String activitySessionId;
    public final String key;
    public final String label;
    public final String name;
    public final String title;
    public final String note;
    public final long startMs;
    public final long startMillis;
    public final long timestamp;
    public final long endMs;
    public final long endTime;
    /**
     * period holds the end time, the same value as endMs and endTime.
     */
    public final long period;
    public final long sequence;
    public final boolean commentEnabled;
    public final boolean includePotaReferenceInComment;
    public final boolean includeReference;
    public final boolean persistent;
    public final boolean fromDefault;
    public final boolean qrzLogbook;
    public final boolean qrzLogbookEnabled;
    public final boolean qrzLogbookSet;
    public final boolean qrzLogbookSelectionSet;
    public final boolean clublog;
    public final boolean clubLogEnabled;
    public final boolean lotw;
    public final boolean lotwEnabled;
    public final boolean flagI;
    public final boolean flagJ;
    public final boolean flagK;
    public final boolean flagL;
    /**
     * The QRZ, ClubLog and LoTW fields and flagI, flagK and flagL are read from this object's
     * transmitting, receiving and armed fields.
     */
    public final StatusFlags flags;

    /**
     * Built through the kind form with an empty label and reference, NORMAL kind, zero times and
     * every flag argument false.
     */
    private static final QsoRecord4 NONE = new QsoRecord4("", MessageMode.NORMAL, "", 0L, 0L, false, false, false);

    /** Kind form: a legacy activation named by its kind and a reference string. */
    public QsoRecord4(String label, MessageMode kind, String reference, long startMs, long endMs,
            boolean commentEnabled, boolean qrzLogbook, boolean qrzLogbookSet) {
        // A null kind becomes NORMAL with no program. The StatusFlags object is built from
        // qrzLogbook and two fixed values.
        this(label, kind == null ? MessageMode.NORMAL : kind, kind == null ? null : kind.program,
                legacyReferences(kind, reference), reference, startMs, endMs, commentEnabled,
                new StatusFlags(qrzLogbook, true, false), qrzLogbookSet);
    }

    /** Program form: the references carry the program's sites. */
    public QsoRecord4(String label, ProgramId program, List references, long startMs, long endMs,
            boolean commentEnabled, StatusFlags flags, boolean qrzLogbookSet) {
        // The kind is the first MessageMode whose program equals this one, else NORMAL. A null
        // flags object is replaced by a fixed default.
        this(label, kindOf(program), program, copyReferences(references), null, startMs, endMs,
                commentEnabled, flags == null ? new StatusFlags(false, true, false) : flags,
                qrzLogbookSet);
    }

    private QsoRecord4(String label, MessageMode kind, ProgramId program,
            List<ActivationReference> references, String reference, long startMs, long endMs,
            boolean commentEnabled, StatusFlags flags, boolean qrzLogbookSet) {
        // A null label becomes the empty string, and that one string fills all seven session and
        // id fields.
        String session = label == null ? "" : label;
        this.kind = kind;
        this.type = kind;
        this.messageMode = kind;
        this.program = program;
        this.programId = program;
        this.selectedProgram = program;
        this.programKey = program == null ? "" : program.id;
        this.references = references;
        this.tags = references;
        // The reference string is kept as given for the kind form; the program form joins its
        // references' codes.
        this.reference = reference != null ? reference : joinReferences(references);
        this.entries = this.reference;
        // This is the first reference's code, or the reference string when there are no
        // references.
        this.defaultReference = references.isEmpty() ? this.reference : references.get(0).reference;
        this.sessionId = session;
        this.id = session;
        this.activationId = session;
        this.activitySessionId = session;
        this.key = session;
        this.label = session;
        this.name = session;
        // This is the program id, or the kind label without a program, followed by a space and the
        // reference string when that string is not empty.
        this.title = describe(kind, program, this.reference);
        this.note = this.reference;
        this.startMs = startMs;
        this.startMillis = startMs;
        this.timestamp = startMs;
        this.endMs = endMs;
        this.endTime = endMs;
        this.period = endMs;
        this.sequence = startMs;
        this.commentEnabled = commentEnabled;
        this.includePotaReferenceInComment = commentEnabled;
        this.includeReference = commentEnabled;
        this.persistent = commentEnabled;
        this.fromDefault = commentEnabled;
        this.flags = flags;
        // flagJ and the two selection fields take qrzLogbookSet directly rather than reading it
        // from flags.
        this.qrzLogbook = flags.transmitting;
        this.qrzLogbookEnabled = flags.transmitting;
        this.clublog = flags.receiving;
        this.clubLogEnabled = flags.receiving;
        this.lotw = flags.armed;
        this.lotwEnabled = flags.armed;
        this.qrzLogbookSet = qrzLogbookSet;
        this.qrzLogbookSelectionSet = qrzLogbookSet;
        this.flagI = flags.transmitting;
        this.flagJ = qrzLogbookSet;
        this.flagK = flags.receiving;
        this.flagL = flags.armed;
    }

    /**
     * empty, none, defaults, defaultRecord and current all return the same shared instance, so
     * identity comparison with any of them holds.
     */
    public static QsoRecord4 empty() {
        return NONE;
    }

    public static QsoRecord4 none() {
        return NONE;
    }

    public static QsoRecord4 defaults() {
        return NONE;
    }

    public static QsoRecord4 defaultRecord() {
        return NONE;
    }

    /**
     * This returns the shared empty record without looking anything up.
     */
    public static QsoRecord4 current() {
        return NONE;
    }

    /** A new activation gets a fresh session id when none was stored. */
    public static QsoRecord4 fromProgram(ProgramId program, List references, long startMs,
            String sessionId, boolean commentEnabled, StatusFlags flags, boolean qrzLogbookSet) {
        // A null program or a null or empty list throws before any session id is made. A list
        // element that is not an ActivationReference fails later with a ClassCastException during
        // copying.
        if (program == null || references == null || references.isEmpty()) {
            throw new IllegalArgumentException("Activation needs a program and at least one reference");
        }
        // An end time of 0 marks the activation as open, which isReady requires.
        return new QsoRecord4(sessionOrNew(sessionId), program, references, startMs, 0L,
                commentEnabled, flags, qrzLogbookSet);
    }

    public static QsoRecord4 ofProgram(ProgramId program, List references, long startMs,
            String sessionId, boolean commentEnabled, StatusFlags flags, boolean qrzLogbookSet) {
        return fromProgram(program, references, startMs, sessionId, commentEnabled, flags, qrzLogbookSet);
    }

    /** NORMAL gives the empty record; any other kind needs a reference. */
    public static QsoRecord4 fromKind(MessageMode kind, String reference, long startMs,
            String sessionId, boolean commentEnabled, boolean qrzLogbook, boolean qrzLogbookSet) {
        // NORMAL and null skip the reference check, so they never throw here.
        if (kind == null || kind == MessageMode.NORMAL) {
            return NONE;
        }
        // The reference is trimmed before the check, so a blank one fails with a message such as
        // "<kind label> activation needs a reference".
        String ref = reference == null ? "" : reference.trim();
        if (ref.isEmpty()) {
            throw new IllegalArgumentException(kind.label + " activation needs a reference");
        }
        return new QsoRecord4(sessionOrNew(sessionId), kind, ref, startMs, 0L, commentEnabled,
                qrzLogbook, qrzLogbookSet);
    }

    public static QsoRecord4 ofKind(MessageMode kind, String reference, long startMs,
            String sessionId, boolean commentEnabled, boolean qrzLogbook, boolean qrzLogbookSet) {
        return fromKind(kind, reference, startMs, sessionId, commentEnabled, qrzLogbook, qrzLogbookSet);
    }

    public boolean isActive() {
        return kind != MessageMode.NORMAL || program != null;
    }

    public boolean isEnabled() {
        return isActive();
    }

    public boolean isActivation() {
        return isActive();
    }

    /** NORMAL is always valid; an activation needs a session, a start time and a reference. */
    public boolean isValid() {
        if (!isActive()) {
            return true;
        }
        // Start 1000 with end 0 or end 1500 is valid; start 1000 with end 500 is not, and neither
        // is start 0.
        return !sessionId.isEmpty() && startMs > 0L && hasReference()
                && (endMs == 0L || endMs >= startMs);
    }

    public boolean isReady() {
        // A closed activation, one with a nonzero end, is never ready, even when it is valid.
        return isActive() && isValid() && endMs == 0L;
    }

    public boolean isReadyToClose() {
        return isReady();
    }

    public boolean hasReference() {
        return !reference.isEmpty();
    }

    public boolean hasPotaReference() {
        // This is true either for a POTA kind with a reference string or for any reference whose
        // program is POTA, whatever the kind.
        if (kind == MessageMode.POTA && !reference.isEmpty()) {
            return true;
        }
        for (ActivationReference r : references) {
            if (ProgramId.POTA.equals(r.program)) {
                return true;
            }
        }
        return false;
    }

    public String programName() {
        if (program != null) {
            // An activation built with a program reports the program id; otherwise it reports the
            // kind label.
            return program.id;
        }
        return kind.label;
    }

    public String label() {
        return title;
    }

    public String summary() {
        return isActive() ? title : kind.label;
    }

    /** The same activation ended at endMillis. */
    public QsoRecord4 closedAt(long endMillis) {
        if (!isActive()) {
            return this;
        }
        // The reference string is passed back unchanged, so a kind-form string is kept rather than
        // rebuilt from the references. endMillis is not checked here; a value below the start
        // makes the copy invalid.
        return new QsoRecord4(sessionId, kind, program, references, reference, startMs,
                endMillis, commentEnabled, flags, qrzLogbookSet);
    }

    private static String sessionOrNew(String sessionId) {
        String s = sessionId == null ? "" : sessionId.trim();
        // A blank or null id gets a random UUID, so each call without an id yields a different
        // session.
        return s.isEmpty() ? UUID.randomUUID().toString() : s;
    }

    private static MessageMode kindOf(ProgramId program) {
        for (MessageMode m : MessageMode.values()) {
            // Modes without a program are skipped, so NORMAL is reached only through the fallback
            // below.
            if (m.program != null && m.program.equals(program)) {
                return m;
            }
        }
        return MessageMode.NORMAL;
    }

    private static List<ActivationReference> copyReferences(List references) {
        if (references == null || references.isEmpty()) {
            return Collections.emptyList();
        }
        List<ActivationReference> copy = new ArrayList<>();
        for (Object o : references) {
            // The elements are copied into a new list, so later changes to the caller's list do
            // not reach the record, and the copy is wrapped to be read-only.
            copy.add((ActivationReference) o);
        }
        return Collections.unmodifiableList(copy);
    }

    /** A kind with a program gets one legacy reference per listed call, in list order. */
    private static List<ActivationReference> legacyReferences(MessageMode kind, String reference) {
        if (kind == null || kind.program == null || reference == null || reference.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<ActivationReference> refs = new ArrayList<>();
        int index = 0;
        // Each code from parseCallsigns becomes one reference numbered from 0 in list order; for
        // example, two codes give references 0 and 1.
        for (Object code : OperatorUtils.parseCallsigns(reference)) {
            refs.add(ActivationReference.legacySession(index++, kind.program, (String) code));
        }
        return Collections.unmodifiableList(refs);
    }

    private static String joinReferences(List<ActivationReference> references) {
        StringBuilder sb = new StringBuilder();
        for (ActivationReference r : references) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Codes are joined with a bare comma, so codes A and B give "A,B", and an empty list
            // gives the empty string.
            sb.append(r.reference);
        }
        return sb.toString();
    }

    private static String describe(MessageMode kind, ProgramId program, String reference) {
        String prefix = program != null ? program.id : kind.label;
        // The reference is never null here, because both constructor paths replace a null one with
        // the joined string.
        return reference.isEmpty() ? prefix : prefix + " " + reference;
    }
}
