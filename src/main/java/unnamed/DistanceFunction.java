/*
 * Maps each activation record to its haversine distance from the center of a fixed bounding box,
 * so candidates can be ranked by nearness.
 */
package unnamed;

import java.util.function.ToDoubleFunction;

/** Distance from the origin's center to each candidate record. */
public final class DistanceFunction implements ToDoubleFunction<ActivationRecord> {
    public final GeoBounds origin;

    public DistanceFunction(GeoBounds origin) { this.origin = origin; }

    @Override
    public double applyAsDouble(ActivationRecord candidate) {
        GeoBounds origin = this.origin;
        return ClubLogClient.haversineDistance(origin.centerLatitude, origin.centerLongitude, candidate.latitude, candidate.longitude);
    }
}
