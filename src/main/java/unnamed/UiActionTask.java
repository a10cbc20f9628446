/*
 * Picks the action by kind: 0 refreshes the clock host, 1 shows the workflow through the services
 * hub, and any other value resets the CQ button's text to start_cq.
 */
package unnamed;

import android.widget.TextView;

import app.belleto.app.R;

/**
 * Runs one of the activity's UI actions, selected by kind.
 */
public final class UiActionTask implements Runnable {
    public final MainActivityBridge owner;
    public final int kind;

    public UiActionTask(MainActivityBridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        MainActivityBridge bridge = owner;
        switch (kind) {
            case 0:
                ((ClockHost) bridge.activity.components.clock).refresh();
                break;
            case 1:
                ((RuntimeServiceHub) bridge.activity.components.services).showWorkflow();
                break;
            default:
                TextView tv = bridge.activity.views.cqButton;
                // The CQ button may be absent; only this branch checks for null.
                if (tv != null) {
                    tv.setText(R.string.start_cq);
                }
                break;
        }
    }
}
