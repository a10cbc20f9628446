/*
 * Holds an integer type with a string value, plus static helpers that find the first active entry
 * with a given id in a group and test whether one safe sweep segment covers two points.
 */
package unnamed;

import java.util.List;

public final class ElementValue {
    public final int type;
    public final String value;

    public static ElementValue indeterminateLength(String value) {
        // Type 0 carries a prefixed message, so a value of "5" is stored as "Antenna length is
        // indeterminate: 5".
        return new ElementValue(0, "Antenna length is indeterminate: ".concat(value));
    }

    public static IdEntry findActiveById(IdEntryGroup group, long id) {
        for (IdEntry entry : (List<IdEntry>) group.entries) {
            // Scans in list order and returns the first match; null when the list is empty or no
            // matching entry is active.
            if (entry.id == id && entry.active) {
                return entry;
            }
        }
        return null;
    }

    public static boolean anyRangeContainsBoth(SweepPlan spanSet, long first, long second) {
        for (SafeSweepSegment span : (List<SafeSweepSegment>) spanSet.safeIntervals) {
            // Both points must lie in the same segment; points split across two segments give
            // false.
            if (span.contains(first) && span.contains(second)) {
                return true;
            }
        }
        return false;
    }

    public ElementValue(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public ElementValue(RigModel iCCapabilitiesByRadio, boolean valid, boolean verified, String ccmMsg) {
        this.type = 1;
        this.value = ccmMsg;
    }

    @Override
    public String toString() {
        // Only type 2 prints as <value>; other types fall back to Object's identity string.
        switch (type) {
            case 2:
                return "<" + value + ">";
            default:
                return super.toString();
        }
    }
}
