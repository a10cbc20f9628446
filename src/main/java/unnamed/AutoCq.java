package unnamed;

/**
 * The activity's automatic CQ (MainActivity.autoCq): the CQ worker that runs the cycles, the one
 * the TX coordinator holds as its worker. The "automatic CQ" shutdown step closes it.
 */
public class AutoCq {
    public final AutoCqController2 worker;

    public AutoCq(AutoCqController2 worker) {
        this.worker = worker;
    }

    /** Stops a CQ run that is under way, interrupting its worker, as the activity goes away. */
    public void close() {
        worker.close();
    }
}
