package unnamed;

/**
 * Told of every point of an SWR sweep as it is measured, in plan order; a point that failed both
 * attempts comes with no SWR or power and the reason it failed.
 */
public interface SweepListener {
    void onPoint(CqTransmitTarget point);
}
