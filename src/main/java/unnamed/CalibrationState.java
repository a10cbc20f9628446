package unnamed;

/**
 * Receive-audio calibration status of the active radio profile: whether a new calibration is
 * required, the calibration state code (4 = failed) with its message, and a revision that grows
 * on every change so readers can tell it moved. Guarded by its own monitor.
 */
public final class CalibrationState {
    public long profileId;
    public boolean required;
    public int state;
    public String message = "";
    public long revision;
}
