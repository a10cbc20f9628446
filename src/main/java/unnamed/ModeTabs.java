package unnamed;

import android.view.View;

/**
 * The operating screen's two views, the QSO workflow and the decode list, of which one is shown
 * at a time. The runtime switches to the decodes when the operator asks for them and back to the
 * workflow when a QSO needs the operator.
 */
public final class ModeTabs {
    public final View workflowView;
    public final View decodesView;
    public RunMode selected = RunMode.WORKFLOW;

    public ModeTabs(View workflowView, View decodesView) {
        this.workflowView = workflowView;
        this.decodesView = decodesView;
        select(RunMode.WORKFLOW);
    }

    public void select(RunMode mode) {
        selected = mode;
        boolean workflow = mode == RunMode.WORKFLOW;
        workflowView.setVisibility(workflow ? View.VISIBLE : View.GONE);
        decodesView.setVisibility(workflow ? View.GONE : View.VISIBLE);
    }
}
