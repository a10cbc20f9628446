package unnamed;

import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Which activation locations to drop from a catalog result: mode 1 those whose location id is in
 * the given set (superseded by another location), mode 2 those offering none of the programs in
 * the given filter (none when the filter names no program). Mode 3 is the retune handler's queue: a
 * finite radio operation is accepted when the task scope in filter takes it. Mode 0 only carries its
 * filter (the mode-change guard that the retune handler asks).
 */
public final class DecodeMatcher implements Predicate {
    public final int mode;
    public final Object filter;

    public DecodeMatcher(int mode, Object filter) {
        this.mode = mode;
        this.filter = filter;
    }

    @Override
    public final boolean test(Object value) {
        switch (mode) {
            case 1:
                return ((Set) filter).contains(((ActivationRecord) value).locationId);
            case 2:
                // An empty filter asks for every program, as the viewport query reads it.
                Set programs = (Set) ((ItemList) filter).items;
                return !programs.isEmpty() && Collections.disjoint(((ActivationRecord) value).programIds(), programs);
            case 3:
                return ((ScopedTasks) filter).submit((Runnable) value, "radio-finite-operation");
            default:
                throw new IllegalStateException("Unknown location filter " + mode);
        }
    }
}
