package unnamed;

import app.belleto.app.MainActivity;

/**
 * A navigation button of the station page. host.primary must be the MainActivity. Kind 0 opens
 * the services view of the logbook workspace, 1 the readiness wizard, 2 the diagnostics.
 */
public final class WorkspaceNavAction implements Runnable {

    public final AppSupport host;
    public final int kind;

    public WorkspaceNavAction(AppSupport host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = (MainActivity) this.host.primary;
        switch (kind) {
            case 0 -> activity.views.mapLayer.switchWorkspace(PageType.LOGBOOK, 2, new NoOpRunnable());
            case 1 -> activity.runtimeLifecycle.host.showReadinessWizard();
            default -> activity.runtimeLifecycle.host.showDiagnostics();
        }
    }
}
