package unnamed;

import app.belleto.app.MainActivity;

/**
 * Posted by ReceiveHostAdapter.scheduleTask: shows the section at index of the workspace page now
 * shown (kind 1, the only kind built).
 */
public final class ActivityIndexTask implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final int kind;

    public ActivityIndexTask(MainActivity activity, int index, int kind) {
        this.activity = activity;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run() {
        WorkspaceController workspace = activity.views.mapLayer;
        workspace.switchWorkspace(workspace.selected, index, new NoOpRunnable());
    }
}
