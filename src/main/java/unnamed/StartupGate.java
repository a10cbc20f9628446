package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds back the radio and location refresh of a resumed activity until the startup work of the
 * activity has finished. started is process-wide, so the startup trace is begun at most once per
 * process, however often the activity is recreated.
 */
public final class StartupGate {
    public static final AtomicBoolean started = new AtomicBoolean(false);

    public final ActivityRef startup;
    /**
     * True until complete() runs; volatile because onResume reads it on the main thread while the
     * startup hook may finish on another.
     */
    public volatile boolean pending = true;

    public StartupGate(ActivityRef startup) {
        this.startup = startup;
    }

    /** Opens the gate: from now on a resume refreshes radio and location at once. */
    public void complete() {
        pending = false;
    }
}
