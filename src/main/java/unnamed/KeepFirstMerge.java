package unnamed;

import java.util.function.BiFunction;

/**
 * The merge function of a map filled from a feed that may list a key twice. Kind 1 keeps the
 * entry that came first for the key (a forecast day listed again later is dropped).
 */
public final class KeepFirstMerge implements BiFunction {
    public final int kind;
    /** The key being merged, named in the failure of an unknown kind. */
    public final String key;

    public KeepFirstMerge(int kind, String key) {
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final Object apply(Object first, Object later) {
        switch (kind) {
            case 1:
                return first;
            default:
                throw new IllegalStateException("Unknown merge " + kind + " for " + key);
        }
    }
}
