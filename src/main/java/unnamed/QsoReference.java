package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Row of a QSO's activation references: side "MY" or "THEIR", the program id, the reference,
 * its name and jurisdiction, and its order within the side.
 */
public final class QsoReference {
    public final String qsoRecordId;
    public final String qsoId;
    public final String side;
    public final String programId;
    public final String reference;
    public final String name;
    public final String jurisdiction;
    public final int ordinal;

    public QsoReference(String qsoRecordId, String side, String programId, String reference,
            String name, String jurisdiction, int ordinal) {
        this.qsoRecordId = qsoRecordId == null ? "" : qsoRecordId;
        this.qsoId = this.qsoRecordId;
        this.side = side == null ? "" : side;
        this.programId = programId == null ? "" : programId;
        this.reference = reference == null ? "" : reference;
        this.name = name == null ? "" : name;
        this.jurisdiction = jurisdiction == null ? "" : jurisdiction;
        this.ordinal = ordinal;
    }

    /** Rows for both sides of the record, mine first, each in its stored order. */
    public static List fromRecord(QsoRecord2 record) {
        if (record == null) {
            return Collections.emptyList();
        }
        List<QsoReference> rows = new ArrayList<>();
        addSide(rows, record.id, "MY", record.myActivityReferences);
        addSide(rows, record.id, "THEIR", record.theirActivityReferences);
        return Collections.unmodifiableList(rows);
    }

    public static List buildReferences(QsoRecord2 record) {
        return fromRecord(record);
    }

    private static void addSide(List<QsoReference> rows, String qsoId, String side,
            List<QsoActivityReference> references) {
        if (references == null) {
            return;
        }
        for (QsoActivityReference r : references) {
            rows.add(new QsoReference(qsoId, side, r.program.id, r.reference, r.note, r.operator,
                    r.order));
        }
    }

    /** Side "MY" is 1 and anything else 2, as QsoActivityReference numbers them. */
    public QsoActivityReference toActivityReference() {
        return new QsoActivityReference("MY".equals(side) ? 1 : 2, ProgramId.of(programId),
                reference, name, jurisdiction, ordinal);
    }
}
