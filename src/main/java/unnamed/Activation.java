package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One activity the log is kept for: the normal log, or an activation in a program with its
 * references, start and end. An end of 0 or less means the activation is still running.
 */
public final class Activation {
    /** Id of the normal log, which is not an activation. */
    public static final String NORMAL_ID = "normal";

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

    public Activation(String id, ProgramId program, List references, long start, long end,
            boolean comment, boolean qrz, boolean qrzSet) {
        this(id, "", program, kindOf(program), references, joinCodes(references), start, end, comment, qrz, qrzSet);
    }

    /** An activation read back from a QSO row, which keeps only the kind and the reference text. */
    public Activation(String id, ActivityKind kind, String reference, long start, long end,
            boolean comment, boolean qrz, boolean qrzSet) {
        this(id, "", programOf(kind), kind == null ? ActivityKind.NORMAL : kind, Collections.EMPTY_LIST,
                reference, start, end, comment, qrz, qrzSet);
    }

    /** A pending group of QSOs under its group call and name. */
    public Activation(String id, String name, List references, long start, long end,
            boolean comment, boolean qrz, boolean qrzSet) {
        this(id, name, null, ActivityKind.ACTIVATION, references, joinCodes(references), start, end, comment, qrz,
                qrzSet);
    }

    private Activation(String id, String name, ProgramId program, ActivityKind kind, List references,
            String reference, long start, long end, boolean comment, boolean qrz, boolean qrzSet) {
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
        this.qrz = qrz;
        this.qrzSet = qrzSet;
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
            String code = each instanceof ActivityReference ? ((ActivityReference) each).code : String.valueOf(each);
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
}
