package unnamed;

import android.view.View;

/**
 * The guidance card's action button (kind 12): a button made for a stop mode hands that mode to
 * the panel's stop callback; one made for no stop (StopMode.NONE) hands the issue to fix to its
 * issue callback.
 */
public class GuidanceAction implements View.OnClickListener {
    public final GuidancePanel panel;
    public final StopMode stop;
    public final IssueKind issue;
    public final int kind;

    public GuidanceAction(GuidancePanel panel, StopMode stop, IssueKind issue, int kind) {
        this.panel = panel;
        this.stop = stop;
        this.issue = issue;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (stop != null && stop != StopMode.NONE) {
            panel.onStop.accept(stop);
        } else {
            panel.onIssue.accept(issue);
        }
    }
}
