package unnamed;

public final class ActionRunnable2 implements Runnable {
    public final int mode;
    public final ActivityBinding target;

    public ActionRunnable2(ActivityBinding target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        ActivityBinding target = this.target;
        // Mode 0 runs the primary action and 1 the secondary. Any other value, including
        // negatives, runs the default action.
        switch (mode) {
            case 0:
                target.onPrimaryAction();
                break;
            case 1:
                target.onSecondaryAction();
                break;
            default:
                target.onDefaultAction();
                break;
        }
    }
}
