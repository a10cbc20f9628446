/*
 * Immutable value record for a session: two flags, a Band, an unmodifiable item list, a tag and
 * three long time values. equals, hashCode and toString all cover the same eight fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class ScanSession extends BaseRecord {
    /**
     * items is copied through CodeUtils.addNextNonNull into a fresh list that is wrapped
     * unmodifiable, so later changes to the caller's list do not reach this record.
     */
    public ScanSession(boolean active, boolean verbose, Band x, List items, String tag, long start, long end, long totalExecutionTime) {
        ArrayList result = new ArrayList<>(items.size());
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            CodeUtils.addNextNonNull(iterator, result);
        }
        List unmodifiable = Collections.unmodifiableList(result);


        this.active = active;
        this.verbose = verbose;
        this.source = x;
        this.items = unmodifiable;
        this.tag = tag;
        this.startTime = start;
        this.endTime = end;
        this.duration = totalExecutionTime;
    }

    public final boolean active;
    public final boolean verbose;
    public final Band source;
    public final List items;
    public final String tag;
    public final long startTime;
    public final long endTime;
    public final long duration;

    @Override
    public final boolean equals(Object o) {
        // Primitives compare with ==, source and items through Objects.equals; tag is dereferenced
        // directly, so it must be non-null for equals and hashCode.
        return o instanceof ScanSession && this.active == ((ScanSession) o).active && this.verbose == ((ScanSession) o).verbose && this.startTime == ((ScanSession) o).startTime && this.endTime == ((ScanSession) o).endTime && this.duration == ((ScanSession) o).duration && Objects.equals(this.source, ((ScanSession) o).source) && Objects.equals(this.items, ((ScanSession) o).items) && this.tag.equals(((ScanSession) o).tag);
    }

    @Override
    public final int hashCode() {
        // 31-multiplier fold in the same field order as equals.
        int hash = Boolean.hashCode(this.active);
        hash = 31 * hash + Boolean.hashCode(this.verbose);
        hash = 31 * hash + Long.hashCode(this.startTime);
        hash = 31 * hash + Long.hashCode(this.endTime);
        hash = 31 * hash + Long.hashCode(this.duration);
        hash = 31 * hash + Objects.hashCode(this.source);
        hash = 31 * hash + Objects.hashCode(this.items);
        hash = 31 * hash + this.tag.hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        // Names split on semicolons pair by position with the eight values, giving for example
        // ScanSession[a=true, b=false, ..., h=1200].
        String[] keys = "a;b;c;d;e;f;g;h".length() == 0 ? new String[0]
                : "a;b;c;d;e;f;g;h".split(";");
        Object[] values = new Object[]{this.active, this.verbose, this.source, this.items, this.tag, this.startTime, this.endTime,
                this.duration};
        StringBuilder stringBuilder = new StringBuilder(ScanSession.class.getSimpleName())
                .append("[");

        for (int i = 0; i < keys.length; ++i) {
            stringBuilder.append(keys[i]).append("=").append(values[i]);
            if (i != keys.length - 1) {
                stringBuilder.append(", ");
            }
        }

        return stringBuilder.append("]")
                .toString();
    }
}
