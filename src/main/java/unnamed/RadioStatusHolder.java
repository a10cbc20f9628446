package unnamed;

import app.belleto.app.MainActivity;

/**
 * Whether a radio is available, as the status panel shows it. Each update bumps the activity's
 * UI revision, which the radio status panel keys its redraw on; an unavailable radio also drops
 * the radio status line.
 */
public final class RadioStatusHolder {
    public final MainActivity activity;
    public volatile boolean available;

    public RadioStatusHolder(MainActivity activity) {
        this.activity = activity;
    }

    public void update(boolean available) {
        this.available = available;
        if (!available) {
            activity.radioStatusText = null;
        }
        activity.uiRevision++;
    }
}
