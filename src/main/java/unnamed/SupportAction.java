package unnamed;

import app.belleto.app.MainActivity;

/**
 * One follow-up action on the operating screen behind an AppSupport, chosen by kind. Kind 21 is
 * the refresh that the global Stop runs after each activity it stops, so the operating controls
 * show the stopped state at once.
 */
public final class SupportAction implements Runnable {
    public final int kind;
    public final AppSupport support;

    public SupportAction(int kind, AppSupport support) {
        this.kind = kind;
        this.support = support;
    }

    @Override
    public final void run() {
        final MainActivity activity = (MainActivity) support.primary;
        switch (kind) {
            case 21: {
                final ControllerSet controllers = activity.controllers;
                final StatusCoordinator status = controllers == null ? null : (StatusCoordinator) controllers.status;
                if (status != null) {
                    status.refreshControls();
                }
                break;
            }
            default:
                throw new IllegalStateException("Unknown support action " + kind);
        }
    }
}
