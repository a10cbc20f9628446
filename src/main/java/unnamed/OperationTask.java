package unnamed;

/**
 * A radio status step posted to the main thread by MainActivityBridge. Kind 1 takes the radio
 * line from the radio session's current state; kind 2 redraws the status views from what the
 * status coordinator holds.
 */
public final class OperationTask implements Runnable {
    public final ActivityBinding binding;
    public final int kind;

    public OperationTask(ActivityBinding binding, int kind) {
        this.binding = binding;
        this.kind = kind;
    }

    @Override
    public void run() {
        StatusCoordinator status = (StatusCoordinator) binding.activity.controllers.status;
        if (status == null) {
            return;
        }
        switch (kind) {
            case 1 -> {
                RadioSession session = binding.activity.radioSession;
                // Without a session, or while it is not ready, the radio line is hidden.
                status.setRadioSummary(session == null || !session.isEnabled() ? null : session.describe());
            }
            case 2 -> status.bindViews();
            default -> throw new IllegalStateException("No operation step of kind " + kind);
        }
    }
}
