/*
 * Immutable record of one signal reading: an index, a weight and an occupancy sample.
 */
package unnamed;

public final class SignalReading {

    public final int index;

    public final OccupancySample sample;

    public final double weight;

    public SignalReading(int index , double weight , OccupancySample sample ) {

        this.index = index;
        this.weight = weight;
        this.sample = sample;
    }

}
