/*
 * Immutable record of one operating-slot request, owned either by a QSO or by auto-CQ, with its
 * mode, its earliest and latest times and a transaction id. The constructor checks every argument
 * and rejects bad input by calling Log2.h with a message and then executing throw null, which
 * raises a NullPointerException. equals compares all six fields and hashCode mixes the same six,
 * so equal records hash alike.
 */
package unnamed;

import java.util.Objects;

public final class Opportunity extends BaseRecord {
    public final long id;
    public final Owner2 kind;
    public final FtMode source;
    public final long minTime;
    public final long maxTime;
    public final String transactionId;

    public Opportunity(
            long queuedAtEpochMillis, Owner2 kind, FtMode mode, long earliestMillis,
            long latestMillis, String transactionId) {
        // queuedAtEpochMillis must be above zero, while earliest and latest may be zero. Every
        // reference argument must be non-null.
        if (queuedAtEpochMillis <= 0 || kind == null || mode == null || earliestMillis < 0 || latestMillis < 0
                || transactionId == null) {
            Log2.h("Opportunity identity is incomplete.");
            throw null;
        }
        if (kind != Owner2.QSO && kind != Owner2.AUTO_CQ) {
            Log2.h("Only CQ and QSO own operating slots.");
            throw null;
        }
        // A QSO needs a transaction id with at least one non-whitespace code point, so "" and "  "
        // are both rejected. The scan steps by code point so that surrogate pairs are read whole.
        if (kind == Owner2.QSO) {
            boolean blank = true;
            for (int i = 0; i < transactionId.length(); ) {
                int c = transactionId.codePointAt(i);
                if (!Character.isWhitespace(c)) {
                    blank = false;
                    break;
                }
                i += Character.charCount(c);
            }
            if (blank) {
                Log2.h("QSO opportunity needs a transaction ID.");
                throw null;
            }
        }
        // Auto-CQ needs an exactly empty id, so even " " is refused here.
        if (kind == Owner2.AUTO_CQ && !transactionId.isEmpty()) {
            Log2.h("CQ opportunity has no QSO transaction.");
            throw null;
        }
        this.id = queuedAtEpochMillis;
        this.kind = kind;
        this.source = mode;
        this.minTime = earliestMillis;
        this.maxTime = latestMillis;
        this.transactionId = transactionId;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof Opportunity) {
            Opportunity e = (Opportunity) other;
            return id == e.id
                    && minTime == e.minTime
                    && maxTime == e.maxTime
                    && Objects.equals(kind, e.kind)
                    && Objects.equals(source, e.source)
                    && Objects.equals(transactionId, e.transactionId);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(id) * 31;
        result = BaseRecord.f(minTime, result, 31);
        result = BaseRecord.f(maxTime, result, 31);
        result = (Objects.hashCode(kind) + result) * 31;
        result = (Objects.hashCode(source) + result) * 31;
        result = Objects.hashCode(transactionId) + result;
        return result;
    }

    @Override
    public final String toString() {
        Object[] objArr0 = {id, kind, source, minTime, maxTime, transactionId};
        String strSeparator = ";";
        // Fields are printed in declaration order under the labels a to f, as Opportunity[a=<id>,
        // b=<kind>, ..., f=<transactionId>].
        String strName = "a;b;c;d;e;f";
        StringBuilder sbReturn = new StringBuilder(Opportunity.class.getSimpleName());
        sbReturn.append("[");
        String[] strArraySplitNames = strName.length() == 0 ? new String[0] : strName.split(strSeparator);
        for (int i = 0; i < strArraySplitNames.length; i++) {
            sbReturn
                    .append(strArraySplitNames[i])
                    .append("=")
                    .append(objArr0[i]);
            if (i != strArraySplitNames.length - 1) sbReturn.append(", ");
        }
        sbReturn.append("]");
        return sbReturn.toString();
    }
}
