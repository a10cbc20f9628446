package unnamed;

/**
 * Runs when a sweep point's keying call misses its deadline: the call has already been cancelled
 * and the caller releases the radio, so this records the timeout in the sweep log.
 */
public final class SweepAbort implements Runnable {
    public final NetworkClockSync sweep;

    public SweepAbort(NetworkClockSync sweep) {
        this.sweep = sweep;
    }

    @Override
    public void run() {
        ((ClockHost) sweep.pending).log("SWR_SWEEP|event=KEY_TIMEOUT|detail=radio keying call missed its deadline");
    }
}
