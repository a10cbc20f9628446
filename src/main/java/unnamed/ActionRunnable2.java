/*
 * Runs one of three actions on the given ClockHost, picked by the mode fixed at construction: 0
 * calls onPrimaryAction, 1 calls onSecondaryAction, and any other value calls onDefaultAction.
 */
package unnamed;

public final class ActionRunnable2 implements Runnable {
    public final int mode;
    public final ClockHost target;

    public ActionRunnable2(ClockHost target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        ClockHost target = this.target;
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
