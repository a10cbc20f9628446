package unnamed;

import java.util.function.Predicate;

/**
 * Matches list items against one target, by kind. Kind 3: a contact waiting for upload (a logged
 * QsoRecord2) that is the given QsoEntry's QSO, the same record id; used to drop a deleted QSO from
 * the pending uploads.
 */
public final class ItemMatcher implements Predicate<Object> {
    public final int kind;
    public final Object target;

    public ItemMatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean test(Object item) {
        switch (kind) {
            case 3: {
                QsoEntry qso = (QsoEntry) target;
                if (!(item instanceof QsoRecord2)) {
                    return false;
                }
                QsoRecord2 record = (QsoRecord2) item;
                if (qso.record != null) {
                    return qso.record.recordId.equals(record.recordId) || qso.record.isSameQsoAs(record);
                }
                return !qso.id.isEmpty() && qso.id.equals(record.recordId);
            }
            default:
                throw new IllegalStateException("Unknown item matcher kind " + kind);
        }
    }
}
