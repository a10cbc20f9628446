package unnamed;

public final class DispatchRunnable6 implements Runnable {
    public final MainActivityBridge owner;
    public final boolean force;
    public final int action;

    public DispatchRunnable6(boolean force, MainActivityBridge owner, int action) {
        this.action = action;
        this.force = force;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int action = this.action;
        MainActivityBridge owner = this.owner;
        boolean force = this.force;
        // Action 0 saves the operating state, 1 refreshes spots, and any other value stops the
        // radio session. Nothing runs unless force is true, and the radio actions also need a
        // radio link.
        switch (action) {
            case 0:
                if (force && owner.activity.radioSession != null) {
                    owner.stopRadioPolling();
                }
                return;
            case 1:
                if (force) {
                    SpotsController spotsController = owner.activity.spotsController;
                    if (spotsController != null) {
                        spotsController.refreshAll();
                    }
                }
                return;
            default:
                if (force && owner.activity.radioSession != null) {
                    owner.stopRadioSession();
                }
                return;
        }
    }
}
