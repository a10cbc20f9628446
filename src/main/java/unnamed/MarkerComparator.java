package unnamed;

import java.util.Comparator;

/**
 * Orders the location options of the activation dialog: references of the program being
 * activated first, then the record's own confirmed references before nearby matches, nearer
 * matches before farther ones, and finally by reference text so equal options keep a fixed order.
 */
public final class MarkerComparator implements Comparator<SnapshotConfig> {
    public final ProgramId program;

    public MarkerComparator(ProgramId program) {
        this.program = program;
    }

    @Override
    public int compare(SnapshotConfig first, SnapshotConfig second) {
        boolean firstOwn = program != null && program.equals(first.config.program);
        boolean secondOwn = program != null && program.equals(second.config.program);
        if (firstOwn != secondOwn) {
            return firstOwn ? -1 : 1;
        }
        // enabled marks a nearby match; the record's own references carry distance 0.
        if (first.enabled != second.enabled) {
            return first.enabled ? 1 : -1;
        }
        int byDistance = Double.compare(first.threshold, second.threshold);
        if (byDistance != 0) {
            return byDistance;
        }
        String firstReference = first.config.reference == null ? "" : first.config.reference;
        String secondReference = second.config.reference == null ? "" : second.config.reference;
        return firstReference.compareTo(secondReference);
    }
}
