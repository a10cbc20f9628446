package unnamed;

import java.util.Comparator;

/**
 * Orders the rows of the queue lists; kind picks the order. Kind 15 orders decode rows
 * (CoroutineJob): the most recently updated first, then by callsign, then the later start first.
 */
public final class RowComparators implements Comparator<Object> {
    public final int kind;

    public RowComparators(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object left, Object right) {
        switch (kind) {
            case 15: {
                CoroutineJob a = (CoroutineJob) left;
                CoroutineJob b = (CoroutineJob) right;
                int byUpdate = Long.compare(b.updatedMillis, a.updatedMillis);
                if (byUpdate != 0) {
                    return byUpdate;
                }
                int byCall = a.callsign.compareTo(b.callsign);
                if (byCall != 0) {
                    return byCall;
                }
                return Long.compare(b.startedMillis, a.startedMillis);
            }
            default:
                throw new IllegalStateException("RowComparators kind " + kind + " is not an ordering");
        }
    }
}
