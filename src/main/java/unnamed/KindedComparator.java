package unnamed;

import java.util.Comparator;

/** String orderings picked by kind. Kind 0 is the natural order of reference codes. */
public final class KindedComparator implements Comparator {
    public final int kind;

    public KindedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (kind) {
            case 0:
                return ((String) left).compareTo((String) right);
            default:
                throw new IllegalStateException("Unknown order " + kind);
        }
    }
}
