package unnamed;

/**
 * What a finished SWR sweep tells the operator about the antenna: kind 0 is advice drawn from a
 * distinct SWR minimum, kind 1 says why no advice can be given.
 */
public final class SweepAdvice {
    public final int kind;
    public final String text;

    public SweepAdvice(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public static SweepAdvice unavailable(String reason) {
        return new SweepAdvice(1, reason);
    }

    /** The valid reading taken at exactly this frequency, or null. */
    public static SweepReading readingAt(SweepRun run, Long frequencyHz) {
        if (frequencyHz == null) {
            return null;
        }
        for (Object item : run.readings) {
            SweepReading reading = (SweepReading) item;
            if (reading != null && reading.hasReading && reading.frequencyHz == frequencyHz.longValue()) {
                return reading;
            }
        }
        return null;
    }

    /**
     * True when both frequencies lie in one enabled safe segment of the plan, so no unmeasured
     * or regulatory gap lies between them.
     */
    public static boolean isContiguous(SweepPlan plan, long first, long second) {
        for (Object item : plan.safeIntervals) {
            SafeSweepSegment segment = (SafeSweepSegment) item;
            if (segment.enabled && segment.contains(first) && segment.contains(second)) {
                return true;
            }
        }
        return false;
    }
}
