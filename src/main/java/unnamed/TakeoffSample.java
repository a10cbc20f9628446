package unnamed;

/**
 * One receiver's launch-angle estimate for the takeoff gauge: the angle at the low, nominal and
 * high reflecting-layer heights, in degrees, and the weight of its spot match (1 exact, 0.55
 * loose). The angles spread a bell curve around mid.
 */
public final class TakeoffSample {
    public final double low;
    public final double mid;
    public final double high;
    public final double weight;

    public TakeoffSample(double low, double mid, double high, double weight) {
        this.low = low;
        this.mid = mid;
        this.high = high;
        this.weight = weight;
    }
}
