/*
 * A Predicate that decides whether a log element matches the stored record, and kind picks the
 * comparison. Kinds 0 and 1 use isSameContact, kind 3 compares dedupe keys, and kind 2 compares
 * activity session ids. Kind 4 and any unlisted kind defer to QsoLogStore.matchesEntry.
 */
package unnamed;

import java.util.function.Predicate;

public final class QsoFilter implements Predicate {
    public final int kind;
    public final QsoRecord2 record;

    public QsoFilter(final int kind, final QsoRecord2 record) {
        this.kind = kind;
        this.record = record;
    }

    @Override
    public final boolean test(final Object o) {
        final int kind = this.kind;
        final QsoRecord2 record = this.record;
        boolean matches = false;
        switch (kind) {
            default: {
                // Any kind outside 0 to 4 ends up here with the same check as kind 4.
                matches = QsoLogStore.matchesEntry((QsoRecord2)o, record);
                break;
            }
            case 4: {
                matches = QsoLogStore.matchesEntry((QsoRecord2)o, record);
                break;
            }
            case 3: {
                final QsoRecord2 other = (QsoRecord2)o;
                // A null element or a null stored record gives false instead of failing on the
                // dedupeKey call.
                if (other != null && record != null && other.dedupeKey().equals(record.dedupeKey())) {
                    matches = true;
                    break;
                }
                break;
            }
            case 2: {
                // The element is cast to Activation; here record and the element must be non-null.
                matches = ((Activation)o).activitySessionId.equals(record.activitySessionId);
                break;
            }
            case 1: {
                final QsoRecord2 other = (QsoRecord2)o;
                // Only the element is checked for null, so whether a null record matches is left
                // to isSameContact.
                if (other != null && other.isSameContact(record)) {
                    matches = true;
                }
                break;
            }
            case 0: {
                final QsoRecord2 other = (QsoRecord2)o;
                if (other != null && other.isSameContact(record)) {
                    matches = true;
                }
                break;
            }
        }
        return matches;
    }
}
