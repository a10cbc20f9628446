package unnamed;

/**
 * What a PTT timing trace calls around a transmission: the radio query and hook it reports to,
 * and the counters of started and finished transmissions (run once each).
 */
public final class PttHooks {
    public final Object query;
    public final Object hook;
    public final Object startedCounter;
    public final Object finishedCounter;

    public PttHooks(Object query, Object hook, Object startedCounter, Object finishedCounter) {
        this.query = query;
        this.hook = hook;
        this.startedCounter = startedCounter;
        this.finishedCounter = finishedCounter;
    }

    public void onStarted() {
        if (startedCounter instanceof Runnable) {
            ((Runnable) startedCounter).run();
        }
    }

    public void onFinished() {
        if (finishedCounter instanceof Runnable) {
            ((Runnable) finishedCounter).run();
        }
    }
}
