package unnamed;

import java.util.List;

/**
 * One SWR sweep run: the plan it follows, the readings taken so far, its outcome code and the
 * radio's status report when it ended.
 */
public final class SweepRun {
    public final SweepPlan config;
    public final List readings;
    public final int outcome;
    public final RadioStatusReport report;

    public SweepRun(SweepPlan config, List readings, int outcome, RadioStatusReport report) {
        this.config = config;
        this.readings = readings;
        this.outcome = outcome;
        this.report = report;
    }

    /**
     * The valid reading with the lowest SWR; of equal ones the first taken. Null when the run has
     * no valid reading.
     */
    public SweepReading lowestReading() {
        SweepReading lowest = null;
        for (Object item : readings) {
            SweepReading reading = (SweepReading) item;
            if (reading == null || !reading.hasReading || reading.swr == null) {
                continue;
            }
            if (lowest == null || reading.swr < lowest.swr) {
                lowest = reading;
            }
        }
        return lowest;
    }

    /** The best match of the run is its lowest-SWR reading. */
    public SweepReading bestReading() {
        return lowestReading();
    }
}
