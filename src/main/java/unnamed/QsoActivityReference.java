/*
 * Validated activity reference for a QSO: construction fails for side 0, a null program, a
 * reference empty after normalizing or a negative order, and note and operator are trimmed, with
 * operator uppercased.
 */
package unnamed;

import java.util.Locale;

public final class QsoActivityReference {
    public final int side;
    public final ProgramId program;
    public final String reference;
    public final String note;
    public final String operator;
    public final int order;

    public QsoActivityReference(int side, ProgramId program, String reference, String note, String operator, int order) {
        if (side == 0 || program == null) {
            RemoteDataLoader.throwIllegalMessage("QSO reference side and program are required");
            // throw null ensures the constructor stops even if the helper returns.
            throw null;
        }
        String safeReference = OperatorUtils.normalizeCallsigns(reference);
        if (safeReference.isEmpty()) {
            RemoteDataLoader.throwIllegalMessage("QSO activity reference is required");
            throw null;
        }
        if (order < 0) {
            RemoteDataLoader.throwIllegalMessage("QSO activity reference order is invalid");
            throw null;
        }
        this.side = side;
        this.program = program;
        this.reference = safeReference;
        this.note = note == null ? "" : note.trim();
        // Example: " k1abc " becomes "K1ABC"; Locale.US keeps case mapping independent of device
        // language.
        this.operator = (operator == null ? "" : operator.trim()).toUpperCase(Locale.US);
        this.order = order;
    }
}
