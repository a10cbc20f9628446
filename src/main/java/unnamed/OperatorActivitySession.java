package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One activity session (a normal session or an activation) and the services its QSOs go to.
 */
public final class OperatorActivitySession {
    public final String id;
    public final String kind;
    public final String primaryProgramId;
    public final String reference;
    public final long startedAtMillis;
    public final long endedAtMillis;
    public final boolean active;
    public final boolean includePotaReferenceInComment;
    public final boolean qrzLogbookEnabled;
    public final boolean qrzLogbookSelectionSet;
    public final boolean clubLogEnabled;
    public final boolean lotwEnabled;
    public final boolean imported;

    public OperatorActivitySession(String id, String kind, String primaryProgramId, String reference,
            long startedAtMillis, long endedAtMillis, boolean active, boolean includePotaReferenceInComment,
            boolean qrzLogbookEnabled, boolean qrzLogbookSelectionSet, boolean clubLogEnabled,
            boolean lotwEnabled, boolean imported) {
        this.id = id;
        this.kind = kind;
        this.primaryProgramId = primaryProgramId;
        this.reference = reference;
        this.startedAtMillis = startedAtMillis;
        this.endedAtMillis = endedAtMillis;
        this.active = active;
        this.includePotaReferenceInComment = includePotaReferenceInComment;
        this.qrzLogbookEnabled = qrzLogbookEnabled;
        this.qrzLogbookSelectionSet = qrzLogbookSelectionSet;
        this.clubLogEnabled = clubLogEnabled;
        this.lotwEnabled = lotwEnabled;
        this.imported = imported;
    }

    /**
     * The stored row of an activity. A null activity is stored as the empty one, a missing program
     * as an empty string; imported is always written false. The three upload flags and whether QRZ
     * was chosen are stored in the order toActivation reads them back.
     */
    public static OperatorActivitySession fromActivation(Activation activity) {
        Activation n = activity != null ? activity : Activation.empty();
        ProgramId p = n.program;
        return new OperatorActivitySession(n.id, n.type.name(), p == null ? "" : p.id, n.reference, n.startAt, n.endAt,
                n.isEnabled(), n.comment, n.flags.transmitting, n.qrzSet, n.flags.receiving, n.flags.armed, false);
    }

    /** Rebuilds the activity; an unparseable program is no error, the activity then has none. */
    public Activation toActivation() {
        ProgramId p = program();
        if (p == null) {
            return new Activation(id, MessageMode.parse(kind), reference, startedAtMillis, endedAtMillis,
                    includePotaReferenceInComment, qrzLogbookEnabled, qrzLogbookSelectionSet);
        }
        // Each listed callsign becomes a legacy reference, numbered from 0 in list order.
        List<ActivationReference> references = new ArrayList<>();
        int index = 0;
        for (Object call : OperatorUtils.parseCallsigns(reference)) {
            references.add(ActivationReference.legacySession(index++, p, (String) call));
        }
        return new Activation(id, p, references, startedAtMillis, endedAtMillis, includePotaReferenceInComment,
                new StatusFlags(qrzLogbookEnabled, clubLogEnabled, lotwEnabled), qrzLogbookSelectionSet);
    }

    /**
     * The activity with its stored reference rows. Rows whose program is unknown are skipped;
     * without a program or without any usable row the activity is rebuilt as toActivation does.
     */
    public Activation withReferences(List<OperatorActivationReference> rows) {
        ProgramId p = program();
        if (p == null || rows == null || rows.isEmpty()) return toActivation();
        List<ActivationReference> references = new ArrayList<>();
        for (OperatorActivationReference row : rows) {
            ActivationReference model = row != null ? row.toModel() : null;
            if (model != null) references.add(model);
        }
        return references.isEmpty() ? toActivation()
                : new Activation(id, p, references, startedAtMillis, endedAtMillis, includePotaReferenceInComment,
                        new StatusFlags(qrzLogbookEnabled, clubLogEnabled, lotwEnabled), qrzLogbookSelectionSet);
    }

    private ProgramId program() {
        try {
            return ProgramId.of(primaryProgramId);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
