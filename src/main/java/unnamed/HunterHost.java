package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The operator card's hunter section: a vertical layout holding, while QSOs are suspended, the
 * button that lists them and the line about the last reply saved. The button and the line are
 * made on first use and kept for later renders.
 */
public final class HunterHost {
    public final Activity context;
    public final OperatorHost host;
    public final LinearLayout root;
    /** The views of the current render, applied to root in order. */
    public final ViewCollector views;
    public Object suspendedButton;
    public Object lastSavedView;
    /** The hunter's per-window step, bound after each decode window (MainActivityTask mode 1). */
    public DispatchTask2 tick;

    public HunterHost(Activity activity, OperatorHost host) {
        this.context = activity;
        this.host = host;
        this.root = new LinearLayout(activity);
        this.root.setOrientation(LinearLayout.VERTICAL);
        this.views = new ViewCollector(2);
    }

    /**
     * Binds the hunter's step to this view and runs it on the view's UI queue, after the render
     * in progress: the candidates of the new window are selected and the next one is tried.
     * A step still queued from the previous bind is dropped, so one bind gives one step.
     */
    public void bind(DispatchTask2 tick) {
        DispatchTask2 previous = this.tick;
        if (previous != null) {
            root.removeCallbacks(previous);
        }
        this.tick = tick;
        root.post(tick);
    }
}
