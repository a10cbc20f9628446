package unnamed;

/**
 * One reading of a tune workflow, taken under its lock: the state (1 unavailable, 2 checking, 3
 * confirmation required, 4 ready, 5 starting, 6 tuning, 7 stopping, 8 done, 9 failed), its
 * message, the latest meter reading, the run count, the blink phase of the tuning indicator, the
 * progress step and the VFO waiting to be restored.
 */
public final class TuneStatus {
    public final int state;
    // state under the name the tune buttons read it by.
    public final int status;
    public final String message;
    public final MeterReadings meter;
    public final long attempt;
    public final boolean blinkOn;
    public final long progressStep;
    // The run count advances with each run and each meter reading it publishes, so a reader
    // compares it to see whether the reading is new.
    public final long changedAt;
    public final FtMode pendingVfo;
    // The frequency and mode the latest run was started for.
    public final long frequencyHz;
    public final FtMode mode;

    public TuneStatus(int state, String message, MeterReadings meter, long attempt, boolean blinkOn,
            long progressStep, FtMode pendingVfo, long frequencyHz, FtMode mode) {
        this.state = state;
        this.status = state;
        this.message = message == null ? "" : message;
        this.meter = meter;
        this.attempt = attempt;
        this.blinkOn = blinkOn;
        this.progressStep = progressStep;
        this.changedAt = attempt;
        this.pendingVfo = pendingVfo;
        this.frequencyHz = frequencyHz;
        this.mode = mode;
    }

    /** Starting, tuning and stopping all hold the transmitter. */
    public boolean isRunning() {
        return state == 5 || state == 6 || state == 7;
    }

    public boolean isActive() {
        return isRunning();
    }
}
