package unnamed;

import java.util.LinkedHashSet;
import java.util.function.Function;

/**
 * The value factory handed to Map.computeIfAbsent; the kind picks what a new key gets. Kind 8 is
 * an empty set that keeps insertion order, so callbacks joined to one load run in the order they
 * arrived.
 */
public final class MappingFunction implements Function<Object, Object> {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object key) {
        switch (kind) {
            case 8:
                return new LinkedHashSet<>();
            default:
                throw new IllegalArgumentException("No mapping function of kind " + kind);
        }
    }
}
