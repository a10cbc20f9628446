package unnamed;

import java.io.File;
import java.util.function.Function;

/**
 * Comparable sort keys picked by kind: 9 is a file's name (the tie-break after its age when old
 * map tiles are pruned), 22 a scheduled QSO slot's start time, so slots sort in time order.
 */
public final class KeySelector implements Function {
    public final int kind;

    public KeySelector(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (kind) {
            case 9:
                return ((File) value).getName();
            case 22:
                return Long.valueOf(((QsoSchedule) value).window.slotStartMillis);
            default:
                throw new IllegalStateException("Unknown key " + kind);
        }
    }
}
