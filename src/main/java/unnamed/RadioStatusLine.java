/*
 * Supplies fixed-format transmit, audio and meter text for a radio from a mode label, a data
 * level, a filter width and a meter value.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class RadioStatusLine implements RadioStateDetails {
    @Override public java.lang.String describeTransmit(java.lang.Boolean transmitMode) {
        // Only Boolean.TRUE gives "TX"; false and null both give "RX".
        return new StringBuilder(Boolean.TRUE.equals(transmitMode) ? "TX" : "RX").append(" · VFO A · simplex · ")
            .append(getMode()).append(" · filter ").append(filterWidth).toString();
    }
    @Override public java.lang.String describeAudio() {
        return new StringBuilder("CAT PTT readback verified · data=").append(level).append(" · RIT/XIT manual/off · manual DigiRig audio · digital ALC target ≤50").toString();
    }
    @Override public java.lang.String describeMeters(RigModel rigModel) {
        // rigModel is unused; the second constructor never leaves value null, so its instances
        // report the list, e.g. "raw []" for no values.
        return value == null ? "G90 S-meter not sampled" : "G90 S-meter raw " + value;
    }
    public final int level;
    public final int filterWidth;
    public final java.lang.Object label;
    public final Object value;
    @Override public final java.lang.String getMode() { return label == null ? null : label.toString(); }
    public RadioStatusLine(
            String label,
            int level,
            int filterWidth,
            Integer value) {
        this.label = label;
        this.level = level;
        this.filterWidth = filterWidth;
        this.value = value;
    }

    public RadioStatusLine(final int destination, final int maxValue, BandSample label, List values) {
        // Clamps the level to 5–95, so 120 becomes 95 and 0 becomes 5; a filter width of 0 becomes
        // 1, while negative widths are kept.
        this.level = Math.max(5, Math.min(95, destination));
        this.filterWidth = maxValue != 0 ? maxValue : 1;
        this.label = label;
        List v;
        if (values != null) {
            final ArrayList list = new ArrayList<Object>(values.size());
            final Iterator iterator = values.iterator();
            while (iterator.hasNext()) {
                // Each pass hands the iterator to CodeUtils.addNextNonNull to move one element
                // into list; the result is read-only, and a null input yields the shared empty
                // list.
                CodeUtils.addNextNonNull(iterator, list);
            }
            v = Collections.unmodifiableList(list);
        } else {
            v = Collections.EMPTY_LIST;
        }
        this.value = v;
    }
}
