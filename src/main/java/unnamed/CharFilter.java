package unnamed;

import java.util.function.IntPredicate;

/**
 * A character class for typed fields, chosen by kind. Kind 1 is the ADIF String type, the
 * printable ASCII range 32 to 126, so a report for a mode without a fixed report format still
 * exports unchanged.
 */
public final class CharFilter implements IntPredicate {
    public final int kind;

    public CharFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(int c) {
        switch (kind) {
            case 1:
                return c >= 32 && c <= 126;
            default:
                throw new IllegalStateException("Unknown character class " + kind);
        }
    }
}
