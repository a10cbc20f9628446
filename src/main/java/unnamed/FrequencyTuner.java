package unnamed;

import app.belleto.app.MainActivity;

/**
 * Tunes the operating frequency the operator typed: the dial moves through the activity's
 * frequency changer, and the outcome goes to the status bar. False (nothing changed) for a
 * frequency outside the bands or while no changer is attached.
 */
public final class FrequencyTuner {
    public final MainActivity activity;

    public FrequencyTuner(MainActivity activity) {
        this.activity = activity;
    }

    public boolean tune(long frequencyHz, String reason, boolean report) {
        FrequencyChanger changer = activity.tuneController;
        if (frequencyHz <= 0L || changer == null) {
            if (report) {
                activity.statusBar.show(reason + ": frequency not changed");
            }
            return false;
        }
        Band band = changer.change(frequencyHz, Clock.nowMs());
        if (band == null) {
            if (report) {
                activity.statusBar.show(reason + ": " + frequencyHz + " Hz is outside the bands");
            }
            return false;
        }
        if (report) {
            activity.statusBar.show(reason + ": " + frequencyHz + " Hz (" + band.label + ")");
        }
        return true;
    }
}
