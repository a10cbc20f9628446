package unnamed;

/**
 * What a QSO likelihood estimate is made for (ClockHost.predictionContext()): the band and the
 * time of the estimate.
 */
public class PredictionContext {
    public final Band band;
    public final long now;

    public PredictionContext(Band band, long now) {
        this.band = band;
        this.now = now;
    }
}
