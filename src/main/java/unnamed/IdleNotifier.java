package unnamed;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

/**
 * Tells the operator that the caller queue ran empty: the queue scan found no one to call. The
 * cycle asks for it once per generation (CycleController.shouldNotify).
 */
public final class IdleNotifier {
    public final MainActivity activity;

    public IdleNotifier(MainActivity activity) {
        this.activity = activity;
    }

    public void notifyIdle() {
        activity.statusBar.show(activity.getString(R.string.qso_queue_empty));
    }
}
