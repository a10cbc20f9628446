package unnamed;

/**
 * The station-location settings the clock keeps beside its time sources: the stored Maidenhead grid
 * and whether GPS sets it. The grid editor offers manual entry only when a grid is stored and GPS
 * does not set it.
 */
public final class ClockSettings {
    public final SettingsStore clockPrefs;

    public ClockSettings(SettingsStore clockPrefs) {
        this.clockPrefs = clockPrefs;
    }

    public boolean hasGrid() {
        return !clockPrefs.getGrid().isEmpty();
    }

    public boolean usesGps() {
        return clockPrefs.isAutoGpsGrid();
    }
}
