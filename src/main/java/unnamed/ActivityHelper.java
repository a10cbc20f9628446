package unnamed;

import app.belleto.app.MainActivity;

/**
 * The activity helper of the control set (kind 1), kept with the controls the runtime attach
 * fills.
 */
public final class ActivityHelper {
    public final MainActivity activity;
    public final int kind;

    public ActivityHelper(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
}
