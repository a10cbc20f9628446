/*
 * Reads one double from an object, with kind choosing the record type and the field: an amount, a
 * distance, a sort key, a weight or an altitude.
 */
package unnamed;

import java.util.function.ToDoubleFunction;

public final class DoubleExtractor implements ToDoubleFunction {
    public final int kind;

    public DoubleExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final double applyAsDouble(Object obj) {
        return switch (kind) {
            case 0 -> ((BoundedAmount) obj).amount;
            case 1 -> ((LocatedEntry) obj).distance;
            case 2 -> ((ActivationRecord) obj).sortKey;
            case 3 -> ((CandidateGroup) obj).best.weight;
            case 4 -> ((SignalReading) obj).weight;
            case 5 -> ((ParkEntry) obj).sortKey;
            case 6 -> ((SpotRecord6) obj).sortKey;
            case 7 -> ((BunkerRecord) obj).altitude;
            // Any kind outside 0 to 7 reads RankedRecord.sortKey; an object of the wrong type for
            // its kind throws ClassCastException.
            default -> ((RankedRecord) obj).sortKey;
        };
    }
}
