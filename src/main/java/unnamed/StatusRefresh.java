package unnamed;

import app.belleto.app.MainActivity;

/**
 * A status redraw step chosen by kind, run on behalf of an AppSupport whose secondary is the
 * screen's SupportAction. Kind 25 is the "operator status" step that ends the global Stop: the
 * status views are redrawn once every activity has stopped. (StatusCoordinator posts its own
 * nested StatusRefresh for its redraws.)
 */
public final class StatusRefresh implements Runnable {
    public final int kind;
    public final AppSupport owner;

    public StatusRefresh(int kind, AppSupport owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 25: {
                final MainActivity activity = (MainActivity) ((SupportAction) owner.secondary).support.primary;
                final ControllerSet controllers = activity.controllers;
                final StatusCoordinator status = controllers == null ? null : (StatusCoordinator) controllers.status;
                if (status != null) {
                    status.refresh();
                }
                break;
            }
            default:
                throw new IllegalStateException("Unknown status refresh " + kind);
        }
    }
}
